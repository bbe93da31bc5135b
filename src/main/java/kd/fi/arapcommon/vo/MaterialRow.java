/*
 * Holds a material's row defaults: its id, its spec text, the ids of its base and measure units, a
 * unit conversion factor and a default tax-rate id.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

/**
 * 物料行信息：规格型号、基本单位、计量单位、换算率、默认税率
 */
public class MaterialRow {

    private long materialPk;
    private String specType;
    private long baseUnitPk;
    private long measureUnitPk;
    /**
     * Stays null until set, so callers doing arithmetic with it must check for null first.
     */
    private BigDecimal unitCoefficient;
    /**
     * The only id here that can be null; the long ids read 0 until they are set.
     */
    private Long taxRatePk;

    public long getMaterialPk() {
        return materialPk;
    }

    public void setMaterialPk(long materialPk) {
        this.materialPk = materialPk;
    }

    public String getSpecType() {
        return specType;
    }

    public void setSpecType(String specType) {
        this.specType = specType;
    }

    public long getBaseUnitPk() {
        return baseUnitPk;
    }

    public void setBaseUnitPk(long baseUnitPk) {
        this.baseUnitPk = baseUnitPk;
    }

    public long getMeasureUnitPk() {
        return measureUnitPk;
    }

    public void setMeasureUnitPk(long measureUnitPk) {
        this.measureUnitPk = measureUnitPk;
    }

    public BigDecimal getUnitCoefficient() {
        return unitCoefficient;
    }

    public void setUnitCoefficient(BigDecimal unitCoefficient) {
        this.unitCoefficient = unitCoefficient;
    }

    public Long getTaxRatePk() {
        return taxRatePk;
    }

    public void setTaxRatePk(Long taxRatePk) {
        this.taxRatePk = taxRatePk;
    }
}

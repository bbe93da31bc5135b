/*
 * Validates one imported receivable record before it is saved, and fills it in; subclasses call
 * the check helpers one field at a time. beforeImportData keeps the record map, and each check
 * reads a key from it (or from an entry row), applies the default, or throws KDBizException with a
 * localized message. F7 values are JSON objects holding number and/or name. They are looked up
 * first in an in-memory cache keyed by field key and number, then in the database, by number if
 * given, else by name. checkOrgNew must run before checkExchangeRate, because it sets orgId, the
 * base currency and the org's start date that the rate lookup needs.
 */
package kd.fi.ar.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 数据导入父类
 */
public class ArAbstractImport implements IImportPlugin {

    /**
     * The current import record, set in beforeImportData. The checks change it in place: they
     * write defaults, backfilled numbers, basecurrency and exchangerate. Every check assumes it is
     * non-null.
     */
    protected Map<String, Object> data = null;
    /**
     * Import type read from the options under "importtype" in beforeImportData.
     */
    protected String importtype = null;
    /**
     * Id of the organization resolved for the "org" key in isOrgExist; it stays 0 until then and
     * is used for InitHelper and the exchange-rate lookup.
     */
    protected long orgId = 0;
    /**
     * Starts as the base currency in checkOrgNew and is replaced when checkExist loads a
     * "currency" F7 from the database; a cache hit does not replace it.
     */
    protected DynamicObject currency = null;
    protected DynamicObject baseCurrency = null;
    protected InitHelper init;
    protected long baseCurrencyId = 0;
    /**
     * Amount precision of the base currency; stays 2 until checkOrgNew reads amtprecision, and
     * cachedMainOrg does not update it.
     */
    protected int baseCurrencyPrecision = 2;
    /**
     * Outer key is the field key passed as cacheKey, inner key is the database number. It lives as
     * long as this plugin instance, so a number repeated across records skips the query.
     */
    protected Map<String, Map<String, DynamicObject>> cachedF7 = new HashMap<>();
    /**
     * Organization id to initial-setting start date, filled by cachedMainOrg and read by
     * checkExchangeRate to pick the rate date.
     */
    protected Map<Long, Date> cachedDate = new HashMap<>();

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
            List<ImportLogger.ImportLog> importlogs) {
        // Stored before delegating so that every later check works on this record.
        this.data = data;
        this.importtype = (String) option.get("importtype");
        // The return value comes from the interface default.
        return IImportPlugin.super.beforeImportData(data, option, importlogs);
    }

    /**
     * 根据entityName对F7字段进行合法性校验
     *
     * @param entityName   实体名称
     * @param key          字段Key
     * @param title        字段名称
     * @param required     是否必填
     * @param defaultValue 默认值
     */
    protected void checkF7(String entityName, String key, String title, boolean required, String defaultValue) {
        // The field is expected to hold a JSONObject with number and/or name.
        JSONObject value = (JSONObject) data.get(key);
        // A default value satisfies a required field, so this throws only when both the value and
        // the default are missing.
        if (required && value == null && defaultValue == null) {
            throw new KDBizException(ResManager.loadKDString("请补充%s。", "ArAbstractImport_0", "fi-ar-formplugin",
                    new Object[]{title}));
        }
        // The default is written as {"number": default} without a lookup, so it is not checked
        // against the entity here.
        if (value == null && defaultValue != null) {
            value = new JSONObject();
            value.put("number", defaultValue);
            data.put(key, value);
        } else if (value != null) {
            // checkExist treats an entry with neither name nor number as not found, which reports
            // "not found" rather than "please supply".
            if (!checkExist(entityName, value, key)) {
                throw new KDBizException(ResManager.loadKDString("%s信息未找到。", "ArAbstractImport_21",
                        "fi-ar-formplugin", new Object[]{title}));
            }
        }
    }

    /**
     * 根据组织F7名称或编码查找
     *
     * @param functional   组织职能属性
     * @param key          字段key
     * @param title        字段名称
     * @param required     是否必填
     * @param defaultValue 默认值
     * @return 组织编码，未填写时为null
     */
    protected String checkOrgF7(String functional, String key, String title, boolean required, String defaultValue) {
        // Same rules as checkF7, except that the lookup goes through isOrgExist so the
        // organization's functional flag is also tested.
        JSONObject value = (JSONObject) data.get(key);
        if (required && value == null && defaultValue == null) {
            throw new KDBizException(ResManager.loadKDString("请补充%s。", "ArAbstractImport_0", "fi-ar-formplugin",
                    new Object[]{title}));
        }
        if (value == null && defaultValue != null) {
            value = new JSONObject();
            value.put("number", defaultValue);
            data.put(key, value);
        } else if (value != null) {
            if (!isOrgExist(functional, value, key)) {
                throw new KDBizException(ResManager.loadKDString("%s信息未找到。", "ArAbstractImport_21",
                        "fi-ar-formplugin", new Object[]{title}));
            } else {
                // The number returned here is the one isOrgExist wrote back from the database, or
                // the entered number when the cache answered.
                return value.getString("number");
            }
        }
        // Also reached when the default was applied, so a defaulted organization gives null, not
        // the default number.
        return null;
    }

    /**
     * 校验应收组织并设置本位币
     *
     * @param functional 组织职能属性
     */
    protected void checkOrgNew(String functional) {
        // The "org" key is mandatory here, whatever other checks do.
        JSONObject value = (JSONObject) data.get("org");
        if (value == null) {
            throw new KDBizException(ResManager.loadKDString("请填写应收组织。", "ArAbstractImport_16",
                    "fi-ar-formplugin", new Object[]{}));
        }
        // With cacheKey "org" the lookup always goes to the database. It sets orgId, and
        // cachedMainOrg then throws if the organization has no initial setting.
        if (!isOrgExist(functional, value, "org")) {
            throw new KDBizException(ResManager.loadKDString("应收组织编码不存在。", "ArAbstractImport_17",
                    "fi-ar-formplugin", new Object[]{}));
        }

        // Rebuilt for the resolved orgId; a null start date means initial setup is unfinished, and
        // the import stops.
        init = new InitHelper(orgId, "ar_init");
        if (init == null || init.getStartDate() == null) {
            throw new KDBizException(ResManager.loadKDString("应收组织尚未进行初始设置，无法导入数据。",
                    "ArAbstractImport_18", "fi-ar-formplugin", new Object[]{}));
        }

        // The local variable hides the field. Both currency and baseCurrency start as the standard
        // currency, so currency stays the base one until a currency F7 is resolved from the
        // database.
        DynamicObject baseCurrency = init.getStandardCurrency();
        this.currency = baseCurrency;
        this.baseCurrency = baseCurrency;
        this.baseCurrencyId = baseCurrency.getLong("id");
        this.baseCurrencyPrecision = baseCurrency.getInt("amtprecision");
        // The record receives only the base currency number, in the same JSON shape the F7 checks
        // use.
        JSONObject jsonBaseCurrency = new JSONObject();
        jsonBaseCurrency.put("number", baseCurrency.get("number"));
        data.put("basecurrency", jsonBaseCurrency);
    }

    /**
     * 校验组织F7
     *
     * @param functional 组织职能属性
     * @param itemValue  F7填写的值
     * @param cacheKey   缓存Key
     * @return 组织是否存在且具备该职能
     */
    protected boolean isOrgExist(String functional, JSONObject itemValue, String cacheKey) {
        // Either of number and name may be null; getQFilter decides which one is used.
        String number = itemValue.getString("number");
        String name = itemValue.getString("name");
        // 根据key取缓存值，如若能取到，则直接返回true
        Optional<DynamicObject> orgCacheOptional = getDynamicObjectFromCache(cacheKey, number);
        // For keys other than "org", a cache hit returns true without testing the functional flag.
        // "org" always goes to the database, so orgId and the init data are refreshed for each
        // record.
        if (orgCacheOptional.isPresent() && !"org".equals(cacheKey)) {
            return true;
        }
        // 缓存中没有取到，则到数据库中查找
        QFilter[] filters = getQFilter("bos_org", name, number);
        Optional<DynamicObject> dbOrgOptional = getDynamicObjectFromDb("bos_org",
                "id,number,name,fisaccounting,fisbankroll,fissale,fissettlement", filters);
        if (!dbOrgOptional.isPresent()) {
            return false;
        } else {
            // 回填number
            itemValue.put("number", dbOrgOptional.get().getString("number"));
            if ("org".equals(cacheKey)) {
                orgId = dbOrgOptional.get().getLong("id");
                cachedMainOrg();
            }
            // 放入缓存
            cacheObject(cacheKey, dbOrgOptional.get().getString("number"), dbOrgOptional.get());
        }
        // functional names one of the boolean columns loaded above, e.g. "fissale"; an empty value
        // skips the flag test.
        return StringUtils.isEmpty(functional) ? true : dbOrgOptional.get().getBoolean(functional);
    }

    /**
     * Loads the initial setting for orgId, caches its start date and writes the base currency
     * number into the record. It is called from isOrgExist when the "org" key resolves.
     */
    protected void cachedMainOrg() {
        this.init = new InitHelper(this.orgId, "ar_init");
        // With no init id the import stops, naming the organization by its localized name read
        // from the cache.
        if (ObjectUtils.isEmpty(this.init.getInitId())) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(this.orgId, "bos_org");
            String orgName = org.getLocaleString("name").getLocaleValue();
            throw new KDBizException(ResManager.loadKDString("请维护%s组织的初始化设置。", "ArAbstractImport_2", "fi-ar-formplugin", new Object[]{orgName}));
        } else {
            Date startDate = this.init.getStartDate();
            // Kept per organization so that checkExchangeRate can derive its rate date.
            this.cachedDate.put(this.orgId, startDate);
            this.baseCurrency = this.init.getStandardCurrency();
            JSONObject jsonBaseCurrency = new JSONObject();
            jsonBaseCurrency.put("number", this.baseCurrency.get("number"));
            this.data.put("basecurrency", jsonBaseCurrency);
        }
    }

    /**
     * 对分录中的F7字段进行合法性校验
     *
     * @param entityName   实体名称
     * @param key          字段Key
     * @param title        字段名称
     * @param row          分录行的值
     * @param seq          分录索引
     * @param required     是否必填
     * @param defaultValue 默认值
     */
    protected void checkEntryF7(String entityName, String key, String title, JSONObject row, int seq,
                                boolean required, String defaultValue) {
        // Same rules as checkF7, applied to one entry row. seq is zero-based and messages show seq
        // + 1; seq 0 appears as row 1.
        JSONObject value = (JSONObject) row.get(key);
        if (required && value == null && defaultValue == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行分录，请补充“%2$s”。",
                    "ArAbstractImport_4", "fi-ar-formplugin", new Object[]{}), (seq + 1), title));
        }
        if (value == null && defaultValue != null) {
            value = new JSONObject();
            value.put("number", defaultValue);
            row.put(key, value);
        } else if (value != null) {
            // A row whose value is not found gets the same "please supply" message as a missing
            // value.
            if (!checkExist(entityName, value, key)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行分录，请补充“%2$s”。",
                        "ArAbstractImport_4", "fi-ar-formplugin", new Object[]{}), (seq + 1), title));
            }
        }
    }

    /**
     * 普通字段校验
     *
     * @param key          字段key
     * @param title        字段名称
     * @param required     是否必填
     * @param length       长度
     * @param defaultValue 默认值
     */
    protected void checkText(String key, String title, boolean required, int length, String defaultValue) {
        // The value must be a String; a default satisfies required.
        String value = (String) data.get(key);
        if (required && value == null && defaultValue == null) {
            throw new KDBizException(ResManager.loadKDString("请补充%s。", "ArAbstractImport_0", "fi-ar-formplugin",
                    new Object[]{title}));
        }
        if (value == null && defaultValue != null) {
            // The default is stored without a length check.
            data.put(key, defaultValue);
        } else if (value != null) {

            // Compares String.length(); with length 10, an 11-character value throws and a
            // 10-character value passes.
            if (value.length() > length) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s不能大于最大长度%2$d。",
                        "ArAbstractImport_6", "fi-ar-formplugin", new Object[]{}), title, length));
            }

        }

    }

    /**
     * 对分录中的普通字段进行校验
     *
     * @param key          字段key
     * @param title        字段名称
     * @param row          分录行
     * @param seq          分录索引
     * @param required     是否必填
     * @param length       长度
     * @param defaultValue 默认值
     */
    protected void checkEntryText(String key, String title, JSONObject row, int seq, boolean required, int length,
                                  String defaultValue) {
        // Row version of checkText; messages show seq + 1 as the row number.
        String value = (String) row.get(key);
        if (required && value == null && defaultValue == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行分录，请补充“%2$s”。",
                    "ArAbstractImport_4", "fi-ar-formplugin", new Object[]{}), (seq + 1), title));
        }
        if (value == null && defaultValue != null) {
            row.put(key, defaultValue);
        } else if (value != null) {

            // With length 20 and seq 2, a 21-character value reports row 3.
            if (value.length() > length) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("第%1$d行分录，%2$s大于最大长度%3$d。", "ArAbstractImport_25",
                                        "fi-ar-formplugin", new Object[]{}), (seq + 1), title, length));
            }

        }
    }

    /**
     * 对时间字段进行校验
     *
     * @param key          字段Key
     * @param title        字段名称
     * @param required     是否必填
     * @param min          最小日期
     * @param max          最大日期
     * @param defaultValue 默认值
     * @throws ParseException 日期格式不合法
     */
    protected void checkDate(String key, String title, boolean required, Date min, Date max, Date defaultValue)
            throws ParseException {
        // The value is parsed as text in yyyy-MM-dd form; text in another form throws
        // ParseException to the caller.
        String strValue = (String) data.get(key);
        // 日期格式
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date value = strValue == null ? null : df.parse(strValue);
        // Unlike the other checks, required ignores defaultValue, so a missing required date
        // always throws.
        if (required && value == null) {
            throw new KDBizException(ResManager.loadKDString("请补充%s。", "ArAbstractImport_0", "fi-ar-formplugin",
                    new Object[]{title}));
        }
        // min is inclusive: a value equal to min passes.
        if (value != null && min != null && value.compareTo(min) < 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”应晚于或等于当前日期“%2$s”。",
                    "ArAbstractImport_14", "fi-ar-formplugin", new Object[]{}), title, df.format(min)));
        }

        // 大于等于启用日期则报错
        if (value != null && max != null && value.compareTo(max) >= 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”应早于或等于启用日期“%2$s”。",
                    "ArAbstractImport_15", "fi-ar-formplugin", new Object[]{}), title, df.format(max)));
        }
        // The default is stored as a Date object, while an entered value stays as its original
        // string.
        if (value == null && defaultValue != null) {
            data.put(key, defaultValue);
        }
    }

    /**
     * 枚举值校验
     *
     * @param key          枚举字段key
     * @param title        枚举字段名称
     * @param required     是否必填
     * @param enums        所有值
     * @param defaultValue 默认值
     */
    @Deprecated
    protected void checkEnum(String key, String title, boolean required, String[] enums, String defaultValue) {
        // The value must be a String; a default satisfies required.
        String value = (String) data.get(key);
        if (required && value == null && defaultValue == null) {
            throw new KDBizException(ResManager.loadKDString("请补充%s。", "ArAbstractImport_0", "fi-ar-formplugin",
                    new Object[]{title}));
        }
        // Matching is exact and case-sensitive against each entry in enums.
        if (value != null) {
            boolean hit = false;
            for (String str : enums) {
                if (value.equals(str)) {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s输入值%2$s不存在。",
                        "ArAbstractImport_11", "fi-ar-formplugin", new Object[]{}), title, value));
            }
        }

        // The default is not checked against enums.
        if (value == null && defaultValue != null) {
            data.put(key, defaultValue);
        }
    }

    /**
     * 对枚举值进行校验
     *
     * @param key          枚举字段key
     * @param title        枚举字段名称
     * @param row          分录行
     * @param seq          分录索引
     * @param required     是否必填
     * @param enums        所有值
     * @param defaultValue 默认值
     */
    protected void checkEntryEnum(String key, String title, JSONObject row, int seq, boolean required, String[] enums,
                                  String defaultValue) {
        // Row version of the enum check; the message shows seq + 1 and the rejected value.
        String value = (String) row.get(key);
        if (required && value == null && defaultValue == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行分录，请补充“%2$s”。",
                    "ArAbstractImport_4", "fi-ar-formplugin", new Object[]{}), (seq + 1), title));
        }
        if (value != null) {
            boolean hit = false;
            for (String str : enums) {
                if (value.equals(str)) {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行分录输入值%2$s不存在。",
                        "ArAbstractImport_26", "fi-ar-formplugin", new Object[]{}), (seq + 1), value));
            }
        }

        // The default is written only after validation, so it is not checked against enums.
        if (value == null && defaultValue != null) {
            row.put(key, defaultValue);
        }

        // 值为NULL则去掉折扣率
        if ("NULL".equals(row.getString(key))) {
            row.remove("e_discountrate");
        }
    }

    /**
     * 非空校验
     *
     * @param key   字段key
     * @param title 字段名称
     */
    protected void checkNull(String key, String title) {
        // Only a missing key or a null value fails; an empty string or empty object passes.
        Object value = data.get(key);
        if (value == null) {
            throw new KDBizException(ResManager.loadKDString("请补充%s。", "ArAbstractImport_0", "fi-ar-formplugin",
                    new Object[]{title}));
        }
    }

    /**
     * 获取BigDecimal值
     *
     * @param key 字段key
     * @return 字段值，为空时返回0
     */
    protected BigDecimal getBigDecimal(String key) {
        // Null gives 0, a BigDecimal is returned as is, and anything else goes through toString:
        // Integer 5 gives 5 and "1.20" gives 1.20. Non-numeric text throws NumberFormatException.
        Object value = data.get(key);
        if (value == null) {
            return BigDecimal.ZERO;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else {
            return new BigDecimal(value.toString());
        }
    }

    /**
     * 获取分录BigDecimal值
     *
     * @param row 分录行
     * @param key 字段key
     * @return 字段值，为空时返回0
     */
    protected BigDecimal getEntryBigDecimal(JSONObject row, String key) {
        // Row version of getBigDecimal, with the same conversions.
        Object value = row.get(key);
        if (value == null) {
            return BigDecimal.ZERO;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else {
            return new BigDecimal(value.toString());
        }
    }

    /**
     * 是否含税
     *
     * @param data 数据
     * @return 是否
     */
    @Deprecated
    protected boolean includeTax(Map<String, Object> data) {
        // A missing flag counts as false; a present one must be a Boolean for the cast.
        boolean include = false;
        if (data.get("isincludetax") != null) {
            include = (boolean) data.get("isincludetax");
        }
        return include;
    }

    /**
     * 分录为空或者为0
     *
     * @param key   字段key
     * @param title 字段名称
     * @param entry 分录行
     * @param seq   分录索引
     */
    @Deprecated
    protected void checkEntryNullOrZero(String key, String title, JSONObject entry, int seq) {
        // Uses compareTo, so a missing value, 0 and 0.00 all count as zero and throw.
        BigDecimal value = getEntryBigDecimal(entry, key);
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            // This message is loaded from the fi-ap-formplugin resource project.
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行分录，请补充“%2$s”。",
                    "ArAbstractImport_4", "fi-ap-formplugin", new Object[]{}), (seq + 1), title));
        }
    }

    /**
     * 是否赠品
     *
     * @param row 行数据
     * @return 是否
     */
    @Deprecated
    protected boolean ispresent(JSONObject row) {
        // A missing e_ispresent counts as false; a present one must be a Boolean.
        boolean ispresent = false;
        if (row.get("e_ispresent") != null) {
            ispresent = (boolean) row.get("e_ispresent");
        }
        return ispresent;
    }

    /**
     * 从缓存中或获取该值
     *
     * @param cacheKey 缓存key
     * @param itemKey  缓存内元素key
     * @return 缓存中的值
     */
    protected Optional<DynamicObject> getDynamicObjectFromCache(String cacheKey, String itemKey) {
        // A missing or empty map for cacheKey gives empty. A null itemKey finds nothing, so
        // lookups by name alone always miss.
        Map<String, DynamicObject> cacheResult = cachedF7.get(cacheKey);
        if (CollectionUtils.isEmpty(cacheResult)) {
            return Optional.empty();
        }
        DynamicObject result = cacheResult.get(itemKey);
        return Optional.ofNullable(result);
    }

    /**
     * 放入缓存内
     *
     * @param cacheKey 缓存key
     * @param key      缓存内元素key
     * @param target   值
     */
    protected void cacheObject(String cacheKey, String key, DynamicObject target) {
        // Creates the inner map on first use; a later object with the same number replaces the
        // earlier one.
        Map<String, DynamicObject> cacheResult = cachedF7.get(cacheKey);
        if (cacheResult == null) {
            cacheResult = new HashMap<>();
        }
        cacheResult.put(key, target);
        cachedF7.put(cacheKey, cacheResult);
    }

    /**
     * 从数据库中获取该值
     *
     * @param entityName 实体名称
     * @param properties 字段集合
     * @param filters    过滤条件
     * @return 查询结果
     */
    protected Optional<DynamicObject> getDynamicObjectFromDb(String entityName, String properties, QFilter[] filters) {
        // An empty filter array means neither name nor number was given; the method returns empty
        // without querying.
        if (filters.length == 0) {
            return Optional.empty();
        }
        DynamicObject result = BusinessDataServiceHelper.loadSingle(entityName, properties, filters);
        return Optional.ofNullable(result);
    }

    /**
     * Checks that an F7 value exists, using the cache and then the database, and caches what it
     * finds under the database number. Unlike isOrgExist, it does not write the number back into
     * itemValue.
     */
    protected boolean checkExist(String entityName, JSONObject itemValue, String cacheKey) {
        // bd_operator stores its name and number under operatorname and operatornumber, so those
        // keys are read instead.
        String name = "bd_operator".equals(entityName) ? itemValue.getString("operatorname")
                : itemValue.getString("name");
        String number = "bd_operator".equals(entityName) ? itemValue.getString("operatornumber")
                : itemValue.getString("number");
        // With both name and number empty, the value counts as not existing, and callers report
        // "not found".
        if (EmptyUtils.isEmpty(name) && EmptyUtils.isEmpty(number)) {
            return false;
        }
        // 根据key取缓存值，如若能取到，则直接返回true
        Optional<DynamicObject> cacheResultOptional = getDynamicObjectFromCache(cacheKey, number);
        if (cacheResultOptional.isPresent()) {
            return true;
        }
        // 缓存中没有取到，则到数据库中查找
        String properties = "bd_operator".equals(entityName) ? "id,operatornumber,operatorname" : "id,number,name";
        QFilter[] filters = getQFilter(entityName, name, number);
        Optional<DynamicObject> dbResultOptional = getDynamicObjectFromDb(entityName, properties, filters);
        if (!dbResultOptional.isPresent()) {
            return false;
        } else {

            // Only a database load updates currency, so a cached currency number leaves currency
            // as last set.
            if ("currency".equals(cacheKey)) {
                this.currency = dbResultOptional.get();
            }
            // 放入缓存
            String numberKey = "bd_operator".equals(entityName) ? "operatornumber" : "number";
            cacheObject(cacheKey, dbResultOptional.get().getString(numberKey), dbResultOptional.get());

        }
        return true;
    }

    /**
     * 获取查询条件
     *
     * @param entityName 实体名称
     * @param name       名称值
     * @param number     编码值
     * @return 查询条件，编码优先于名称
     */
    protected QFilter[] getQFilter(String entityName, String name, String number) {
        // 构造查询条件
        QFilter filters = null;
        // bd_operator filters on operatornumber; the name filter below uses "name" for every
        // entity.
        String numberName = "bd_operator".equals(entityName) ? "operatornumber" : "number";
        // Number wins: with both number and name given, only the number filter is returned.
        if (!EmptyUtils.isEmpty(number)) {
            filters = new QFilter(numberName, "=", number);
        }
        // The name filter is used only when number is empty; number "" with name "X" yields [name
        // = X].
        if (!EmptyUtils.isEmpty(name)) {
            QFilter nameFilter = new QFilter("name", "=", name);
            if (filters == null) {
                return nameFilter.toArray();
            }
        }
        if (filters == null) {
            // Neither value given; the empty array makes getDynamicObjectFromDb return empty
            // without a query.
            return new QFilter[]{};
        }
        return filters.toArray();
    }

    /**
     * 校验汇率
     *
     * @param currencyId 币种
     */
    protected void checkExchangeRate(long currencyId) {

        // Needs a "currency" JSON value with a number, and baseCurrency set by checkOrgNew or
        // cachedMainOrg.
        JSONObject currency = (JSONObject) this.data.get("currency");
        // 如果与本位币一致，则汇率为1直接返回
        if (currency.get("number").equals(this.baseCurrency.get("number"))) {
            this.data.put("exchangerate", "1");
            return;
        }
        // An entered rate is kept as given, without validation.
        Object rate = this.data.get("exchangerate");
        if (rate == null) {
            // Rate from currencyId to the base currency for orgId. The date comes from the org's
            // start date via DateUtils.getLastDay, so cachedDate must already hold orgId.
            BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(currencyId, this.baseCurrency.getLong("id"),
                    this.orgId, DateUtils.getLastDay(this.cachedDate.get(this.orgId), 1));
            this.data.put("exchangerate", exchangeRate);
        }
    }

    /**
     * 根据单据上的单据类型获取是否需要录单据分录物料
     *
     * @return "true"需录物料，"false"需录费用项目，否则为null
     */
    protected String isMaterial() {
        // Null means the bill type is absent or does not make e_material or e_expenseitem
        // mandatory.
        String isMaterial = null;
        // 处理是否需要维护物料
        JSONObject billtype = (JSONObject) this.data.get("billtype");
        if (billtype != null) {
            // The bill type is looked up by number or name on each call, without the F7 cache.
            QFilter[] filters = getQFilter("bos_billtype", billtype.getString("name"), billtype.getString("number"));
            Optional<DynamicObject> billTypeOptional = getDynamicObjectFromDb("bos_billtype",
                    "id,number,fieldcontrolentry.fieldkey,fieldcontrolentry.mustinput", filters);

            if (!billTypeOptional.isPresent()) {
                throw new KDBizException(
                        ResManager.loadKDString("单据类型信息未找到。", "ArAbstractImport_20", "fi-ap-formplugin", new Object[]{}));
            }
            // 回填值
            billtype.put("number", billTypeOptional.get().getString("number"));

            DynamicObjectCollection fieldcontrolentry = billTypeOptional.get()
                    .getDynamicObjectCollection("fieldcontrolentry");
            // Later entries override earlier ones; if both fields are mandatory, the one that
            // comes last in the collection decides.
            for (DynamicObject fieldcontrol : fieldcontrolentry) {
                if ("e_material".equals(fieldcontrol.getString("fieldkey")) && fieldcontrol.getBoolean("mustinput")) {
                    isMaterial = "true";
                }
                if ("e_expenseitem".equals(fieldcontrol.getString("fieldkey")) && fieldcontrol.getBoolean("mustinput")) {
                    isMaterial = "false";
                }
            }
        }
        return isMaterial;
    }

    /**
     * 收付款计划金额重新计算
     *
     * @param amtprecision 金额精度
     */
    @Deprecated
    public void reCalcPlanAmt(int amtprecision) {
        // 获取单据上的值
        BigDecimal rate = getBigDecimal("exchangerate");
        // Header amounts in original and local currency; the last plan row absorbs the difference
        // between these and the earlier rows.
        BigDecimal headPricetax = getBigDecimal("recamount");
        BigDecimal headPricetaxloc = getBigDecimal("reclocalamt");

        // Running totals of the plan rows before the last, in original and local currency.
        BigDecimal planPricetax = BigDecimal.ZERO;
        BigDecimal planPricetaxloc = BigDecimal.ZERO;

        // 获取收付款计划
        JSONArray entryList = (JSONArray) this.data.get("planentity");
        // With no planentity array, or an empty one, nothing is recalculated.
        if (!ObjectUtils.isEmpty(entryList)) {
            // Index of the last row, which is filled from the remainder and not from its own
            // input.
            int endRowNumber = entryList.size() - 1;

            // Each earlier row's local amount is its amount times the rate, rounded HALF_UP.
            // Example: rate 6.5 and amount 10.01 give 65.065, which rounds to 65.07 at precision
            // 2.
            for (int i = 0; i < endRowNumber; i++) {
                JSONObject entityRow = (JSONObject) entryList.get(i);
                BigDecimal planpricetaxRow = getEntryBigDecimal(entityRow, "planpricetax");
                planPricetax = planPricetax.add(planpricetaxRow);
                // 四舍五入
                BigDecimal eplanPricetaxloc = planpricetaxRow.multiply(rate).setScale(amtprecision,
                        RoundingMode.HALF_UP);
                // 设置本位币金额 金额*汇率
                entityRow.put("planpricetaxloc", eplanPricetaxloc);
                // The unlocked and unsettled amounts start equal to the plan amount, in original
                // and local currency.
                entityRow.put("unplanlockamt", planpricetaxRow);
                entityRow.put("unplansettleamt", planpricetaxRow);
                entityRow.put("unplansettlelocamt", eplanPricetaxloc);
                planPricetaxloc = planPricetaxloc.add(eplanPricetaxloc);
            }

            // 最后一条直接扣减
            JSONObject row = (JSONObject) entryList.get(endRowNumber);
            // 最后一行原币金额
            BigDecimal endRowPlanPricetax = headPricetax.subtract(planPricetax);
            // 最后一行本位币金额
            BigDecimal endRowPlanPricetaxloc = headPricetaxloc.subtract(planPricetaxloc);

            // 设置最后一行金额
            row.put("planpricetax", endRowPlanPricetax);
            // Continuing the example with header 50 and local 325 over two rows: the last row gets
            // 50 - 10.01 = 39.99 and 325 - 65.07 = 259.93, which absorbs the rounding.
            row.put("planpricetaxloc", endRowPlanPricetaxloc);
            row.put("unplanlockamt", endRowPlanPricetax);
            row.put("unplansettleamt", endRowPlanPricetax);
            row.put("unplansettlelocamt", endRowPlanPricetaxloc);
        }
    }

    /**
     * 根据物料名称或者编码查询出物料
     *
     * @param name      物料名称
     * @param number    物料编码
     * @param rowNumber 分录行
     * @param properties 字段
     * @return 物料
     */
    protected DynamicObject getMaterialByNameOrNumber(String name, String number, int rowNumber,String properties) {
        // properties is passed through unchanged; rowNumber is used only in the error message.
        // There is no caching.
        QFilter[] filters = getQFilter("bd_material", name, number);
        Optional<DynamicObject> materialOptional = getDynamicObjectFromDb("bd_material",
                properties, filters);
        // Throws when neither name nor number is given, and when nothing matches.
        return materialOptional.orElseThrow(() -> new KDBizException(ResManager
                .loadKDString("第%s行分录，未找到物料信息。", "ArAbstractImport_22", "fi-ar-formplugin", new Object[]{rowNumber})));
    }

    /**
     * 根据税率名称或者编码查找税率
     *
     * @param name   税率名称
     * @param number 税率编码
     * @return 税率
     */
    @Deprecated
    protected DynamicObject getTaxRateByNameOrNumber(String name, String number) {
        // Loads only id and taxrate; throws when neither key is given or nothing matches.
        QFilter[] filters = getQFilter("bd_taxrate", name, number);
        Optional<DynamicObject> taxRateOptional = getDynamicObjectFromDb("bd_taxrate", "id,taxrate", filters);
        return taxRateOptional.orElseThrow(
                () -> new KDBizException(ResManager.loadKDString("未找到税率信息。", "ArAbstractImport_23", "fi-ar-formplugin")));
    }

    /**
     * 根据计量单位名称或者编码查找计量单位
     *
     * @param name 计量单位名称
     * @param number 计量单位编码
     * @return DynamicObject
     */
    protected DynamicObject getMeasureUnitByNameOrNumber(String name, String number){
        // Same lookup pattern for measurement units, without caching.
        QFilter[] filters = getQFilter("bd_measureunits", name, number);
        Optional<DynamicObject> taxRateOptional = getDynamicObjectFromDb("bd_measureunits", "id, number, name", filters);
        return taxRateOptional.orElseThrow(
                () -> new KDBizException(ResManager.loadKDString("未找到计量单位信息。", "ArAbstractImport_24", "fi-ar-formplugin")));
    }

}

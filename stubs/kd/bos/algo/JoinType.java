// Stand-in for the platform's kd.bos.algo.JoinType: how two DataSets are joined.
package kd.bos.algo;

public enum JoinType {
    /**
     * Only inner and left joins here; the platform also has RIGHT and FULL.
     */
    INNER, LEFT
}

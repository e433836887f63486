/*
 * The condition kinds a ConditionRule holds, reported as Quiz lock mode.
 */
package rules;

public enum RuleType {
    NONE,
    CODE,
    AFTER
}

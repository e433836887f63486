package rules;

/**
 * When a chapter opens: always (NONE), once its code is accepted (CODE), or once the target
 * chapter is completed (AFTER).
 */
public class ConditionRule {
    /**
     * Fixed at construction; the type never changes.
     */
    private final RuleType type;
    private final String targetId;
    private boolean satisfied;

    public ConditionRule(RuleType type, String targetId) {
        this.type = type;
        this.targetId = targetId;
    }

    public RuleType getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    /**
     * Returns the stored flag only. It starts false, so every rule, NONE included, evaluates false
     * until setSatisfied(true).
     */
    public boolean evaluate() {
        return satisfied;
    }

    public boolean isSatisfied() {
        return satisfied;
    }

    public void setSatisfied(boolean satisfied) {
        this.satisfied = satisfied;
    }
}

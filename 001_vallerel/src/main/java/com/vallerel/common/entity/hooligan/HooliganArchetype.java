/*
 * Four body variants, each a pair of the child and female flags; isAdult is just the negation of
 * child, so every constant is exactly one of adult or child.
 */
package com.vallerel.common.entity.hooligan;

/**
 * Hooligan body variants by age and sex.
 */
public enum HooliganArchetype {
    ADULT_MALE(false, false),
    ADULT_FEMALE(false, true),
    CHILD_MALE(true, false),
    CHILD_FEMALE(true, true);

    private final boolean child;
    private final boolean female;

    HooliganArchetype(final boolean child, final boolean female) {
        this.child = child;
        this.female = female;
    }

    public boolean isChild() {
        return child;
    }

    public boolean isAdult() {
        return !child;
    }

    public boolean isFemale() {
        return female;
    }
}

/*
 * Value key made of three id strings; equals and hashCode both use all three, so two separate
 * instances with equal ids find the same hash map entry.
 */
package com.zalnolin.moblcontent.data;

import java.util.Objects;

/**
 * Stores data for a profile, suitable for storing in a hashtable.
 */
final public class MCProfileIdentifier
{
    public String custId;
    public String groupId;
    public String profileId;

    /**
     * E.g. the ids a, b and c give a.b.c.
     */
    public String toString() {
        return custId + "." + groupId + "." + profileId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MCProfileIdentifier that = (MCProfileIdentifier) o;

        return this.custId.equals(that.custId) && this.groupId.equals(that.groupId) && this.profileId.equals(that.profileId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.custId, this.groupId, this.profileId);
    }
}

/*
 * Three-part profile identifier written as dot-separated text, parsed back from that form and
 * compared by value.
 */
package com.syvirex.dmp.data;

import androidx.annotation.NonNull;

import java.util.Objects;

public class DMPProfileIdentifier {

    String custId;
    String groupId;
    String profileId;

    public DMPProfileIdentifier(String custId, String groupId, String profileId) {
        this.custId = custId;
        this.groupId = groupId;
        this.profileId = profileId;
    }

    /**
     * Splits on literal dots and accepts exactly three parts, else null: "a.b.c" parses, "a.b" and
     * "a.b.c.d" do not, and "a.b." also fails because split drops the trailing empty part.
     */
    public static DMPProfileIdentifier profileIdentifierFromString(String user) {
        String[] splitUser = user.split("\\.");
        if (splitUser.length == 3) {
            return new DMPProfileIdentifier(splitUser[0], splitUser[1], splitUser[2]);
        }
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("%s.%s.%s", custId, groupId, profileId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals this one.
        if (o == null || getClass() != o.getClass()) return false;
        DMPProfileIdentifier that = (DMPProfileIdentifier) o;
        return custId.equals(that.custId) && groupId.equals(that.groupId) && profileId.equals(that.profileId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(custId, groupId, profileId);
    }

    public String getCustId() {
        return custId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getProfileId() {
        return profileId;
    }
}

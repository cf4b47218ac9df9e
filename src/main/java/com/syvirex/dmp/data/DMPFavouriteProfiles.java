/*
 * Keeps one process-wide, ordered set of favourite profile identifiers, each holding a customer,
 * group and profile id, and mirrors it to a single JSON string in the "fms_preferences" store. The
 * instance reads that string once, when it is first requested. Every add or remove then rewrites
 * the whole set, so memory and storage stay in step without a separate save call. The order in
 * which entries were added becomes the order of the saved array.
 */
package com.syvirex.dmp.data;

import android.text.TextUtils;

import com.zalnolin.fmslib.FMSPreferences;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMPFavouriteProfiles {
    private String kJSONPreferenceName = "DMPFavouriteProfiles";
    private String kProfileIdentifiers = "profileIdentifiers";
    private String kVersion = "version";
    private String kCustId = "custId";
    private String kGroupId = "groupId";
    private String kProfileId = "profileId";

    /**
     * Keeps insertion order and drops duplicates as judged by DMPProfileIdentifier's equals and
     * hashCode. Adding an identifier that is already present leaves the order unchanged but still
     * triggers a save.
     */
    private LinkedHashSet<DMPProfileIdentifier> favouriteProfiles;
    private static DMPFavouriteProfiles instance;

    /**
     * Creates the instance lazily on the first call, and that is also when stored favourites are
     * loaded.
     */
    public static DMPFavouriteProfiles getInstance() {
        if (instance == null) {
            instance = new DMPFavouriteProfiles();
        }
        return instance;
    }

    private DMPFavouriteProfiles() {
        favouriteProfiles = new LinkedHashSet<>();
        load();
    }

    public void removeFavouriteProfile(DMPProfileIdentifier profileIdentifier) {
        favouriteProfiles.remove(profileIdentifier);
        save();
    }

    public void addFavouriteProfile(DMPProfileIdentifier profileIdentifier) {
        favouriteProfiles.add(profileIdentifier);
        save();
    }

    public boolean isFavouriteProfile(DMPProfileIdentifier profileIdentifier) {
        return favouriteProfiles.contains(profileIdentifier);
    }

    /**
     * Only a payload whose "version" is 2 is read. An empty string or any other version adds
     * nothing. A parse error part-way keeps the entries read before it. A missing id field becomes
     * an empty string through optString.
     */
    private void load() {
        try {
            String json =
                FMSPreferences.preferenceString("fms_preferences",
                        kJSONPreferenceName);
            if (!TextUtils.isEmpty(json)) {
                JSONObject data = new JSONObject(json);
                int version = data.getInt(kVersion);
                if (version == 2) {
                    JSONArray profileIdentifiers =
                        data.getJSONArray(kProfileIdentifiers);
                    for (int x = 0; x < profileIdentifiers.length(); x++) {
                        JSONObject profile =
                            profileIdentifiers.getJSONObject(x);
                        String custId = profile.optString(kCustId);
                        String groupId = profile.optString(kGroupId);
                        String profileId = profile.optString(kProfileId);
                        DMPProfileIdentifier identifier =
                            new DMPProfileIdentifier(custId, groupId, profileId);
                        favouriteProfiles.add(identifier);
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Serialises the full set on each call; for example, two favourites give
     * {"version":2,"profileIdentifiers":[{...},{...}]}. If building the JSON throws, the stored
     * string is not rewritten.
     */
    private void save() {
        try {
            JSONObject data = new JSONObject();
            JSONArray profileIdentifiers = new JSONArray();
            // Written as 2 so that load accepts the payload.
            data.put(kVersion, 2);
            for (DMPProfileIdentifier identifier : favouriteProfiles) {
                JSONObject profile = new JSONObject();
                profile.put(kCustId, identifier.custId);
                profile.put(kGroupId, identifier.groupId);
                profile.put(kProfileId, identifier.profileId);
                profileIdentifiers.put(profile);
            }
            data.put(kProfileIdentifiers, profileIdentifiers);
            String json = data.toString(2);
            FMSPreferences.setPreferenceString("fms_preferences",
                    kJSONPreferenceName, json);
        } catch (Exception e) {}
    }
}

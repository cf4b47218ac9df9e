/*
 * Loads a changes response through Gson, stores it in a database instance named by content id, and
 * checks what allChanges lists, in what order, and the details for one change.
 */
package com.syvirex.dmp.data;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.syvirex.dmp.net.response.DMPChangesResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs under the manifest's application (DMPApplication).
@RunWith(RobolectricTestRunner.class)
public class DMPChangesDatabaseTest {

    @Test
    public void storesChangesAndListsTheShownOnesNewestFirst() {
        // u2 carries today's date, so it is the newest entry.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // u1 and u2 both have priority ppc, but u1 is dated long before today; the metadata sets a
        // ppc-threshold of 30.
        DMPChangesResponse response = new Gson().fromJson("{"
                + "\"changes\":["
                + "{\"uid\":\"u1\",\"syvirex_id\":\"T1\",\"date\":\"2020-01-02\",\"description\":\"old\",\"version\":\"1\",\"anchor\":\"a\",\"update_type\":\"drug\",\"update_priority\":\"ppc\",\"flags\":0},"
                + "{\"uid\":\"u2\",\"syvirex_id\":\"T2\",\"date\":\"" + today + "\",\"description\":\"new\",\"version\":\"2\",\"anchor\":\"b\",\"update_type\":\"drug\",\"update_priority\":\"ppc\",\"flags\":1},"
                + "{\"uid\":\"u3\",\"syvirex_id\":\"T3\",\"date\":\"2021-05-05\",\"description\":\"minor\",\"version\":\"3\",\"anchor\":\"c\",\"update_type\":\"drug\",\"update_priority\":\"minor\",\"flags\":0}],"
                + "\"update_types\":{\"drug\":\"Drug update\"},"
                + "\"metadata\":{\"ppc-threshold\":\"30\"}}", DMPChangesResponse.class);

        // The content id picks the instance this test writes to.
        DMPChangesDatabase database = DMPChangesDatabase.getInstanceForContentId("changes-test");
        database.update(response);

        Map<String, String> changes = database.allChanges();
        // Only u2 and u1 are listed, newest first; u3, whose priority is minor, is left out.
        assertEquals(new ArrayList<>(java.util.Arrays.asList("u2", "u1")), new ArrayList<>(changes.keySet()));
        assertEquals("ppc", changes.get("u2"));
        // u1, old and ppc, is expected to be listed as standard, while u2 from today keeps ppc.
        assertEquals("standard", changes.get("u1"));

        DMPChangesDatabase.Change change = database.dataForChange("u2");
        // The type key is turned into its display text from update_types.
        assertEquals("Drug update", change.updateType);
        assertEquals("T2", change.syvirexIds.get(0));
        assertEquals(1, change.flags);
    }
}

/*
 * Checks two pure functions without the Android runtime. FirebaseConfig.fromJson accepts either a
 * google-services layout or a flat map of keys, and returns null when the text is bad or lacks
 * what the config needs. AppUpdateManager.isNewerVersion compares dotted version strings part by
 * part.
 */
package com.example.data

import com.example.data.model.FirebaseConfig
import com.example.data.update.AppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigAndUpdateTest {

    @Test
    fun fromJsonReadsGoogleServicesAndFlatJson() {
        val googleServices = """
            {"project_info": {"project_number": "123456", "project_id": "demo-pay", "storage_bucket": "demo-pay.appspot.com"},
             "client": [{"client_info": {"mobilesdk_app_id": "1:123456:android:abc"}, "api_key": [{"current_key": "AIzaKey"}]}]}
        """
        // In the google-services layout, only project_id is given for the hosts. The auth domain
        // and the default database URL are both built from it, so "demo-pay" yields
        // demo-pay.firebaseapp.com and the -default-rtdb URL.
        assertEquals(
            FirebaseConfig("AIzaKey", "demo-pay.firebaseapp.com", "https://demo-pay-default-rtdb.firebaseio.com", "demo-pay", "demo-pay.appspot.com", "123456", "1:123456:android:abc"),
            FirebaseConfig.fromJson(googleServices)
        )
        // With flat keys, the apiKey comes back trimmed, and authDomain is again derived from
        // projectId.
        val flat = FirebaseConfig.fromJson("""{"apiKey": " k ", "database_url": "https://x.firebaseio.com", "projectId": "x"}""")!!
        assertEquals(Triple("k", "https://x.firebaseio.com", "x.firebaseapp.com"), Triple(flat.apiKey, flat.databaseURL, flat.authDomain))
        assertNull(FirebaseConfig.fromJson("{not json"))
        // Valid JSON that has none of the keys the config needs still gives null.
        assertNull(FirebaseConfig.fromJson("""{"storageBucket": "b"}"""))
    }

    @Test
    fun isNewerVersionComparesNumberByNumber() {
        // The parts compare as integers, so 10 beats 3, and a leading "v" is ignored.
        assertTrue(AppUpdateManager.isNewerVersion("1.0.3", "v1.0.10"))
        assertTrue(AppUpdateManager.isNewerVersion("1.0", "1.0.1"))
        // 1.1 is not older than 1.0.9, because its second part is larger.
        assertFalse(AppUpdateManager.isNewerVersion("1.1", "1.0.9"))
        assertFalse(AppUpdateManager.isNewerVersion("v1.0.3", "1.0.3"))
        // A remote version that is not numeric never counts as newer.
        assertFalse(AppUpdateManager.isNewerVersion("1.0.3", "Pending"))
    }
}

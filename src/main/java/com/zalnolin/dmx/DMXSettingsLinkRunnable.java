/*
 * Opens one of two fixed web pages in a custom tab, chosen by the link code given at construction.
 */
package com.zalnolin.dmx;

import androidx.browser.customtabs.CustomTabsIntent;
import android.net.Uri;

import com.syvirex.dmp.R;


// Link 0 opens the privacy policy, any other value the help page.
public final class DMXSettingsLinkRunnable implements Runnable {
   public final int link;
   public final DMXSettingsFragment fragment;

   public DMXSettingsLinkRunnable(final DMXSettingsFragment fragment, final int link) {
      this.link = link;
      this.fragment = fragment;
   }

   @Override
   public final void run() {
      switch (this.link) {
         case 0:
            // Uses the default builder, so no toolbar colour is set. The fragment must be
            // attached, because getActivity and getString need its host.
            new CustomTabsIntent.Builder().build().launchUrl(fragment.getActivity(), Uri.parse(fragment.getString(R.string.dmx_settings_privacy_url)));
            break;
         default:
            new CustomTabsIntent.Builder().build().launchUrl(fragment.getActivity(), Uri.parse(fragment.getString(R.string.dmp_hamburger_help_url)));
            break;
      }
   }
}

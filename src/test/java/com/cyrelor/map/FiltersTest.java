/*
 * Checks that the map's filters narrow the geeks shown as markers: the work option spinner, the
 * max hourly rate seek bar, and the skills and certificates tabs of FilterGeekSkillsFragment. Each
 * change is followed by settle, so the new search and the markers finish before the assertion. tap
 * finds a row by its shown name through rows and clicks it.
 */
package com.cyrelor.map;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.cyrelor.R;
import com.cyrelor.TestAccounts;

import org.junit.Test;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/** The map's filters; each change searches again and the markers follow. */
public class FiltersTest extends MapScreenBase {

	static void tap(FilterGeekSkillsCerts tab, String name) {
		ListView list = tab.getView().findViewById(R.id.SkillsCertsListView);
		// indexOf returns -1 for a name that isn't shown, so only listed names may be passed;
		// Windows is tapped only after its root, IT support.
		list.getAdapter().getView(rows(tab).indexOf(name), null, list).findViewById(R.id.row).performClick();
	}

	@Test
	public void workOptionRateAndSkillsNarrowTheGeeksOnTheMap() throws Exception {
		locate(32.08, 34.78);
		openMap(TestAccounts.signUp(TestAccounts.uniqueEmail()));
		View v = map.getView();
		((Spinner) v.findViewById(R.id.work_options)).setSelection(0); // Remote: any distance
		settle();
		assertEquals(Set.of("Gil", "Maya", "Eli"), markers()); // Omer works on site only

		SeekBar rate = v.findViewById(R.id.max_hourly_rate_seek);
		// Progress 30 reads as $40.
		rate.setProgress(30);
		settle();
		assertEquals("Max hourly rate: $40", text(v, R.id.max_hourly_rate_text));
		assertEquals(Set.of("Gil", "Eli"), markers()); // Maya asks $55

		// The maximum progress means no rate limit.
		rate.setProgress(rate.getMax());
		settle();
		assertEquals("Max hourly rate: any", text(v, R.id.max_hourly_rate_text));
		assertEquals(Set.of("Gil", "Maya", "Eli"), markers());

		v.findViewById(R.id.skills_btn).performClick();
		waitFor(() -> child("FilterGeekSkillsFragment") != null);
		FilterGeekSkillsFragment filter = child("FilterGeekSkillsFragment");
		waitFor(() -> filter.getChildFragmentManager().findFragmentByTag("tab1") != null);
		FilterGeekSkillsCerts skills = (FilterGeekSkillsCerts) filter.getChildFragmentManager().findFragmentByTag("tab1");
		assertEquals(List.of("Software", "IT support"), rows(skills)); // GetAllSkills roots
		tap(skills, "IT support");
		tap(skills, "Windows");
		// The certificates list is on tab2, whose fragment exists only once that tab is selected,
		// hence the wait.
		filter.skillsTabHost.setCurrentTabByTag("tab2");
		waitFor(() -> filter.getChildFragmentManager().findFragmentByTag("tab2") != null);
		FilterGeekSkillsCerts certs = (FilterGeekSkillsCerts) filter.getChildFragmentManager().findFragmentByTag("tab2");
		assertEquals(List.of("Networking", "Security"), rows(certs)); // GetAllCertificates roots
		tap(certs, "Networking");
		tap(certs, "Network associate");
		// Saving closes the filter, and the map searches again with the chosen skills and
		// certificates.
		filter.getView().findViewById(R.id.save_skills).performClick();
		waitFor(() -> child("FilterGeekSkillsFragment") == null);
		settle();
		assertEquals(Set.of("Gil"), markers()); // Windows and Network associate; Eli has neither
	}
}

/*
 * Lets the user pick skills and certificates of the pending request's geek. onViewCreated shows a
 * loader and starts GetSkillsTask with this fragment as its callback. onGeekSkillsUploaded then
 * hides the loader and either fills the list or shows the empty text. Checking items changes the
 * button label, and a click turns the selected ids into a long array for the parent
 * IGeekSkillsScreenHolder, or null when nothing is selected.
 */
package com.cyrelor.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.entities.GeekSkillCert;
import com.cyrelor.utils.skillscertsadapter.GeekSkillsCertsListAdapter;
import com.cyrelor.utils.skillscertsadapter.HiringSkillsAdapter;
import com.cyrelor.utils.tasks.GetSkillsTask;
import com.cyrelor.utils.tasks.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class GeekSkillsFragment extends FragmentBase implements View.OnClickListener, GetSkillsTask.ISkillsUploaded {

    ListView lvSkills;

    Button submit;

    /**
     * Created before the data arrives and attached to the list only once a non-empty skill list
     * comes back.
     */
    HiringSkillsAdapter adapter;

    TextView empty;

    ProgressBar pbLoader;

    /**
     * Receives the chosen ids, or null for a skip.
     */
    public interface IGeekSkillsScreenHolder {
        void onSkillsSubmited(long[] skills);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public GeekSkillsFragment() {
        super();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((SWAGUtilsApp) getActivity().getApplication()).sendTracker("Rate Geek");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SWAGLogger.LogDebug("in GeekRatesFragment");
        return inflater.inflate(R.layout.fragment_map_geek_skills, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        submit = (Button) view.findViewById(R.id.btn_submit);
        submit.setOnClickListener(this);
        lvSkills = (ListView) view.findViewById(R.id.lv_skills);
        adapter = new HiringSkillsAdapter(getActivity());
        empty = (TextView) view.findViewById(R.id.empty);
        pbLoader = (ProgressBar) view.findViewById(R.id.pb_loader);
        pbLoader.setVisibility(View.VISIBLE);
        super.onViewCreated(view, savedInstanceState);

        // The geek id comes from the pending request, and the result arrives through
        // onGeekSkillsUploaded.
        MyAsyncTask<Void, ArrayList<GeekSkillCert>> task = GetSkillsTask
                .getSkillsTaskInstance(this, this, true,
                        SWAGApp.Instance.RequestManager.getPendingRequest().geekID,
                        getActivity());
        task.execute();

        adapter.setOnItemCheckedListener(new GeekSkillsCertsListAdapter.OnItemCheckedListener() {

            @Override
            public void onItemChecked(boolean isChecked) {
                // Unchecking one item may still leave others checked, so the selection is
                // recounted over all root items. Checking always leaves at least one selected.
                if (!isChecked) {
                    if (GeekSkillCert.getSelectedSkillsCertsIdsForHiring(adapter.getRootSkillsCerts()).size() > 0) {
                        submit.setText(getActivity().getString(R.string.submit_skills));
                    } else {
                        submit.setText(getActivity().getString(R.string.skip));
                    }
                } else {
                    submit.setText(getActivity().getString(R.string.submit_skills));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_submit:
                ArrayList<Long> selectedSkillsCertsLongs = GeekSkillCert
                        .getSelectedSkillsCertsIdsForHiring(adapter.getRootSkillsCerts());
                // A null or empty selection is passed on as null, which means skip.
                if (selectedSkillsCertsLongs == null || selectedSkillsCertsLongs.size() == 0) {
                    select(null);
                } else {
                    // Unboxes the list into a primitive array, so [3L, 7L] becomes {3, 7}.
                    long[] skillCertIdsArray = new long[selectedSkillsCertsLongs.size()];
                    for (int i = 0; i < skillCertIdsArray.length; i++) {
                        skillCertIdsArray[i] = selectedSkillsCertsLongs.get(i);
                    }

                    select(skillCertIdsArray);
                }
                break;

        }
    }

    private void select(long[] skillCertIdsArray) {
        // If no parent implements the holder, the selection is dropped.
        IGeekSkillsScreenHolder container = getParent(IGeekSkillsScreenHolder.class);
        if (container != null) {
            container.onSkillsSubmited(skillCertIdsArray);
        }
    }

    /**
     * Only the geek skill result is used, so this callback and the other unused ones stay empty.
     */
    @Override
    public void onStartAllSkillsUpload() {

    }

    @Override
    public void onAllSkillsUploaded(List<GeekSkillCert> groupSkillsListAll) {

    }

    @Override
    public void onStartGeekSkillsUpload() {

    }

    @Override
    public void onGeekSkillsUploaded(List<GeekSkillCert> groupSkillsList) {
        pbLoader.setVisibility(View.GONE);
        // For a null or empty result the adapter is never set, so the list stays blank and only
        // the empty text shows.
        if (groupSkillsList != null && groupSkillsList.size() != 0) {
            adapter.setSkillsCerts(groupSkillsList);
            lvSkills.setAdapter(adapter);
        } else {
            empty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStartGeekSkillsSet() {
    }

    @Override
    public void onGeekSkillsSeted(Boolean result) {
    }

    @Override
    public void onGeekSkillsAdded(Long result) {
    }
}

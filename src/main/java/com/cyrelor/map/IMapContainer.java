/*
 * Callbacks a map host implements so its screens can report a new request, address, skills and
 * reviews taps, the chosen skill and cert ids, and resets.
 */
package com.cyrelor.map;

import com.cyrelor.utils.entities.Request;

import java.util.ArrayList;

public interface IMapContainer {

    void onRequestMade(Request request);

    void onAddressButtonClicked();

    void onSkillsButtonClicked(ArrayList<Long> skills, ArrayList<Long> certs);

    void setSelectedSkillsAndCerts(ArrayList<Long> skills, ArrayList<Long> certs);

    void resetFragment();

    void onSkillsButtonClicked(Long geekId, Integer rating);

    void onReviewsButtonClicked(Long geekId);
}

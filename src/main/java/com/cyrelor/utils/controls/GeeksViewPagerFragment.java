/*
 * Hosts a carousel of geek pages and tracks which geek is selected. onCreate rebuilds the list
 * from JSON arguments and picks the starting geek: first by the passed object, then by id,
 * otherwise the first geek. It then starts loading that geek's details, and onCreateView builds
 * the pager on that index. Detail loads run on a background thread and keep the list entry's
 * distance, location and arrival time. On the UI thread they replace the entry, notify the
 * OnSelectGeekListener and rebuild the adapter. Skills and interview requests from the pages go to
 * the parent fragment when it implements the matching interface.
 */
package com.cyrelor.utils.controls;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.R;
import com.cyrelor.utils.controls.map.SelectedGeekFragment;
import com.cyrelor.utils.entities.GeekOnMap;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.webserviceinteraction.GeekModule;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Контейнер для карусели
 * позволяет перемещаться между объектами SelectedGeekFragment, а также выделять выбранного Геека из списка Geeks.
 */
public class GeeksViewPagerFragment extends FragmentBase implements ViewPager.OnPageChangeListener, View.OnClickListener, SelectedGeekFragment.IGeekDetailsContainer,SelectedGeekFragment.IGeekInterviewProvider {
    public static final String TAG = GeeksViewPagerFragment.class.getSimpleName();
    /**
     * -1 means no id was passed; it is set only from the GeekId argument or by the first-geek
     * fallback.
     */
    private long selectedGeekId = -1;
    /**
     * -1 until a geek is chosen; it stays -1 when the list is null or empty.
     */
    private int ixSelectedGeek = -1;
    private List<GeekOnMap> geeks;
    private View root;
    private ViewPager vpGeeks;
    private GeeksViewPagerAdapter adapter;
    private ImageView ivPrevGeek;
    private ImageView ivNextGeek;
    private boolean isRemote = false;
    private OnSelectGeekListener selectGeekListener = null;

    private GeekOnMap selectedGeek;

    /**
     * Serializes the current list, including entries already replaced by their detailed versions.
     */
    public String getGeeksJSON() {
        return new Gson().toJson(geeks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("Geeks")) {
                String jsonGeeks = args.getString("Geeks");
                // A TypeToken keeps the generic element type, so Gson builds GeekOnMap objects
                // rather than plain maps.
                java.lang.reflect.Type ArrayListOfGeekOnMapClass = new TypeToken<ArrayList<GeekOnMap>>() {
                }.getType();
                this.geeks = new Gson().fromJson(jsonGeeks, ArrayListOfGeekOnMapClass);
            }
            if (args.containsKey("Geek")) {
                String jsonSelectedGeek = args.getString("Geek");
                // When both are given, the passed geek takes precedence over GeekId.
                this.selectedGeek = new Gson().fromJson(jsonSelectedGeek, GeekOnMap.class);
            }
            if (args.containsKey("GeekId")) {
                this.selectedGeekId = args.getLong("GeekId", -1);
            }
            if (args.containsKey("IsWorkOptionRemote")) {
                // Отображать удаленные значения
                this.isRemote = args.getBoolean("IsWorkOptionRemote");
            }
        }

        // Если фрагмент создан с выбранным геком
        if (geeks != null) {
            // геек выбран или Id выбрана
            if (selectedGeek != null) {
                // Найти индекс выбранного гика
                for (int ixGeek = 0; ixGeek < geeks.size(); ixGeek++) {
                    GeekOnMap geek = geeks.get(ixGeek);
                    // The match is by Id only, and the first entry with that Id is used.
                    if (geek.Id == selectedGeek.Id) {
                        ixSelectedGeek = ixGeek;
                        break;
                    }
                }
                // Если выбранный геек найден, все готово
                if (ixSelectedGeek >= 0) {
                    // The passed geek is treated as already detailed and replaces the list entry,
                    // so its page gets full arguments and no fetch starts. Returning here skips
                    // the first-geek fallback.
                    selectedGeek.isAllreadyWithDetails = true;
                    geeks.set(ixSelectedGeek, selectedGeek);
                    return;
                }
            } else if (selectedGeekId >= 0) {
                // Найти индекс выбранного гика
                for (int ixGeek = 0; ixGeek < geeks.size(); ixGeek++) {
                    GeekOnMap geek = geeks.get(ixGeek);
                    if (geek.Id == selectedGeekId) {
                        ixSelectedGeek = ixGeek;
                        break;
                    }
                }
                // Если геек найден, загрузить его детали
                if (ixSelectedGeek >= 0) {
                    selectedGeek = geeks.get(ixSelectedGeek);
                    // The flag is cleared so the details are always fetched, even if the list
                    // entry was serialized with the flag set.
                    selectedGeek.isAllreadyWithDetails = false;
                    getSelectedGeekDetails(ixSelectedGeek, selectedGeekId);
                    return;
                }
            }
        }

        // Иначе выбрать первого гика
        if (geeks != null && geeks.size() > 0) {
            // Reached when neither a geek nor an id was given, or when no entry matched. A passed
            // geek missing from the list skips the id search entirely. With no geeks, nothing is
            // selected.
            ixSelectedGeek = 0;
            selectedGeek = geeks.get(ixSelectedGeek);
            selectedGeekId = selectedGeek.Id;
            getSelectedGeekDetails(ixSelectedGeek, selectedGeekId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_geeks_vew_pager, container, false);
        // ImageViews to move to the previous and next geek
        ivPrevGeek = (ImageView) root.findViewById(R.id.ivPrevGeek);
        ivPrevGeek.setOnClickListener(this);
        ivNextGeek = (ImageView) root.findViewById(R.id.ivNextGeek);
        ivNextGeek.setOnClickListener(this);

        adapter = new GeeksViewPagerAdapter(getChildFragmentManager());
        adapter.setGeeks(geeks);
        vpGeeks = (ViewPager) root.findViewById(R.id.vpGeeks);
        vpGeeks.setOnPageChangeListener(this);
        // Keeps up to five pages on each side of the current one alive.
        vpGeeks.setOffscreenPageLimit(5);
        vpGeeks.setAdapter(adapter);
        if (ixSelectedGeek >= 0)
            vpGeeks.setCurrentItem(ixSelectedGeek);

        // Show or hide the previous and next arrows
        ivPrevGeek.setVisibility(View.VISIBLE);
        ivNextGeek.setVisibility(View.VISIBLE);
        // With three geeks and index 2, only the previous arrow shows; with one geek, both hide.
        // An empty list leaves the index at -1, so both stay visible.
        if (ixSelectedGeek == 0) ivPrevGeek.setVisibility(View.INVISIBLE);
        if (geeks != null && ixSelectedGeek == geeks.size() - 1) ivNextGeek.setVisibility(View.INVISIBLE);

        return root;
    }

    public void setOnSelectGeekListener(OnSelectGeekListener selectGeekListener) {
        this.selectGeekListener = selectGeekListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Show or hide the previous and next arrows
        ivPrevGeek.setVisibility(View.VISIBLE);
        ivNextGeek.setVisibility(View.VISIBLE);
        if (position == 0) ivPrevGeek.setVisibility(View.INVISIBLE);
        // The same arrow rule as in onCreateView, applied to the new page.
        if (geeks != null && position == geeks.size() - 1) ivNextGeek.setVisibility(View.INVISIBLE);
        // Выбрать гика на новой позиции и загрузить его детали
        if (geeks != null && position >= 0 && position < geeks.size()) {
            ixSelectedGeek = position;
            selectedGeek = geeks.get(ixSelectedGeek);
            if (selectedGeek != null) {
                // Each page change requests details for the new geek; a geek that already has
                // details only notifies the listener.
                getSelectedGeekDetails(ixSelectedGeek, selectedGeek.Id);
            }
        }
    }

    /**
     * Works on the selectedGeek and ixSelectedGeek fields as the caller set them. The index and id
     * arguments are captured so the result can be checked against the selection when it arrives.
     */
    private void getSelectedGeekDetails(final int savedIxSelectedGeek, final long savedIdSelectedGeek) {
        if (!selectedGeek.isAllreadyWithDetails) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Copied from the list entry before the fetch, so the fetched object that
                        // replaces the entry carries the same distance, location and arrival time.
                        long DistanceToArrive = selectedGeek.DistanceToArrive;
                        MapPlace location = selectedGeek.location;
                        long TimeToArrive = selectedGeek.TimeToArrive;
                        GeekOnMap geekWithDetails = GeekModule.getGeekDetails(savedIdSelectedGeek);
                        if (geekWithDetails != null) {
                            geekWithDetails.DistanceToArrive = DistanceToArrive;
                            geekWithDetails.location = location;
                            geekWithDetails.TimeToArrive = TimeToArrive;
                            geekWithDetails.isAllreadyWithDetails = true;
                            // The result reaches the screen only if the same geek is still
                            // selected. Example: a fetch for index 2, id 17 finishes after a swipe
                            // to index 3. The else branch then stores the details into slot 2, if
                            // it still holds id 17, without redrawing.
                            if (savedIxSelectedGeek == ixSelectedGeek &&
                                    selectedGeek != null &&
                                    selectedGeek.Id == savedIdSelectedGeek) {
                                selectedGeek = geekWithDetails;
                                // Views and the listener are touched only on the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        geeks.set(ixSelectedGeek, selectedGeek);

                                        if (selectGeekListener != null) {
                                            selectGeekListener.onSelectGeek(selectedGeek);
                                        }

                                        // Пересоздать адаптер с деталями выбранного гика
                                        try {
                                            // A new adapter rebuilds every page, so the selected
                                            // page is recreated with the detail arguments. The
                                            // current index is set again after the swap, and
                                            // errors here are ignored.
                                            adapter = new GeeksViewPagerAdapter(getChildFragmentManager());
                                            adapter.setGeeks(geeks);

                                            vpGeeks.setAdapter(adapter);
                                            if (ixSelectedGeek >= 0)
                                                vpGeeks.setCurrentItem(ixSelectedGeek);
                                        } catch (Exception ex) {

                                        }
                                    }
                                });
                            } else if (savedIxSelectedGeek >= 0 && savedIxSelectedGeek < geeks.size()) {
                                if (geeks.get(savedIxSelectedGeek).Id == savedIdSelectedGeek) {
                                    // просто вставляем данные
                                    geeks.set(savedIxSelectedGeek, geekWithDetails);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Сообщение об ошибке мы тут не показываем, ничего не меняется
                    }
                }
            }).start();
        } else if (selectGeekListener != null) {
            selectGeekListener.onSelectGeek(selectedGeek);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivPrevGeek) {
            // Moves one page; ViewPager clamps out-of-range indices at the ends, where the arrows
            // are hidden.
            vpGeeks.setCurrentItem(vpGeeks.getCurrentItem() - 1);
        } else if (v.getId() == R.id.ivNextGeek) {
            vpGeeks.setCurrentItem(vpGeeks.getCurrentItem() + 1);
        }
    }

    /**
     * Needs the adapter created in onCreateView. Clears the old list before swapping in the parsed
     * one, and leaves ixSelectedGeek and selectedGeek unchanged, so they may not match the new
     * list.
     */
    public void updateGeeks(String jsonGeeks) {
        java.lang.reflect.Type ArrayListOfGeekOnMapClass = new TypeToken<ArrayList<GeekOnMap>>() {
        }.getType();
        if (geeks != null) geeks.clear();
        this.geeks = new Gson().fromJson(jsonGeeks, ArrayListOfGeekOnMapClass);
        adapter.setGeeks(geeks);
        // Because the adapter returns POSITION_NONE, this recreates every page.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCancel() {
        //SelectedGeekFragment behavior
    }

    @Override
    public void onSkillsButtonClicked(Long geekId, Integer numberCertificates) {
        //Certificate info behavior
        Fragment parent = getParentFragment();
        // Forwarded only when the parent implements IGeekDetailsContainer; otherwise the click is
        // dropped.
        if (parent != null && parent instanceof SelectedGeekFragment.IGeekDetailsContainer) {
            ((SelectedGeekFragment.IGeekDetailsContainer) parent).onSkillsButtonClicked(geekId, numberCertificates);
        }
    }

    /**
     * Unlike skills clicks, reviews clicks are not forwarded.
     */
    @Override
    public void onReviewsButtonClicked(Long geekId) {
        //Reviews info behavior
    }

    @Override
    public void onRequestGeek(GeekOnMap geek) {
        //Запросите SelectedGeekFragment, в данном случае делать нечего
    }

    @Override
    public void onContactGeek() {
        //Запросите SelectedGeekFragment, в данном случае делать нечего
    }

    @Override
    public void onInterviewRequest(long geekId) {

        // Pass the request on to the parent fragment
        Fragment parent = getParentFragment();
        // Forwarded only when the parent implements IGeekInterviewProvider.
        if (parent != null && parent instanceof SelectedGeekFragment.IGeekInterviewProvider) {
            ((SelectedGeekFragment.IGeekInterviewProvider) parent).onInterviewRequest(geekId);
        }
    }
}

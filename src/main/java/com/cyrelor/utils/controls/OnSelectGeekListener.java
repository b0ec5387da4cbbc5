package com.cyrelor.utils.controls;

import com.cyrelor.utils.entities.GeekOnMap;

/**
 * GeeksViewPagerFragment calls this on the UI thread when the selection changes or its details
 * arrive.
 */
public interface OnSelectGeekListener {
    /**
     * Интерфейс для получения сообщений об изменении выбранного Геека
     */
    public void onSelectGeek(GeekOnMap geek);
}

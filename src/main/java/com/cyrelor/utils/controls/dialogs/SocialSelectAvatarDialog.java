/*
 * A variant of the avatar picker whose list comes from the sign-up avatar array and adds a
 * social-photo choice. Each item click finds the enclosing container fragment and hands the chosen
 * action to it.
 */
package com.cyrelor.utils.controls.dialogs;

import android.view.View;
import android.widget.AdapterView;

import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.R;

public class SocialSelectAvatarDialog extends SelectAvatarDialog {
    public static final String TAG = SocialSelectAvatarDialog.class.getSimpleName();

    @Override
    protected int getItemsId() {
        return R.array.sigh_up_avatar_dialog;
    }

    @Override
    protected AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The container is looked up among this dialog's parents. When no parent
                // implements the interface, a click does nothing.
                SighUpSelectAvatarDialogContainer container = FragmentBase.getParent(SocialSelectAvatarDialog.this, SighUpSelectAvatarDialogContainer.class);
                if (container != null) {
                    // Only positions 1 to 3 act: 1 takes a photo, 2 picks from the gallery, and 3
                    // loads the social photo. Position 0 and any other index fall through
                    // unhandled.
                    switch (position) {
                        case 1:
                            // Every branch calls forbidClose, then clicks cancel to dismiss the
                            // dialog, and only then calls the container action.
                            container.forbidClose();
                            cancelButton.performClick();
                            container.onTakePhoto();
                            break;
                        case 2:
                            container.forbidClose();
                            cancelButton.performClick();
                            container.onSelectFromGallery();
                            break;
                        case 3:
                            container.forbidClose();
                            cancelButton.performClick();
                            container.onLoadSocialPhotoItemClicked();
                            break;
                    }
                }
            }
        };
    }

    /**
     * Containers for this dialog must also handle the extra social-photo item.
     */
    public interface SighUpSelectAvatarDialogContainer extends SelectAvatarDialogContainer {
        void onLoadSocialPhotoItemClicked();
    }
}

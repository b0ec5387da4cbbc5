/*
 * SWAGDialog preset for choosing a profile picture: the constructor fills the header, the
 * avatar_dialog items and the cancel label. Item clicks go to the nearest
 * SelectAvatarDialogContainer parent, and with none are ignored.
 */
package com.cyrelor.utils.controls.dialogs;

import android.view.View;
import android.widget.AdapterView;

import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.R;

public class SelectAvatarDialog extends SWAGDialog {

    public static final String TAG = SelectAvatarDialog.class.getSimpleName();

    protected int getItemsId()
    {
        return R.array.avatar_dialog;
    }

    protected AdapterView.OnItemClickListener getOnItemClickListener()
    {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectAvatarDialogContainer container = FragmentBase.getParent(SelectAvatarDialog.this, SelectAvatarDialogContainer.class);
                if (container != null) {
                    // Positions 1 and 2 are the first two array entries because of SWAGDialog's
                    // header row; position 0 is that header, and any other position does nothing.
                    switch (position) {
                        case 1:
                            // The container is told to forbid closing before the cancel click pops
                            // this dialog, and only then is asked to take a photo.
                            container.forbidClose();
                            cancelButton.performClick();
                            container.onTakePhoto();
                            break;
                        case 2:
                            container.forbidClose();
                            cancelButton.performClick();
                            container.onSelectFromGallery();
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * Fields are set here because SWAGDialog reads them in onViewCreated.
     */
    public SelectAvatarDialog() {

        headerId = R.string.profile_picture;
        itemsId = getItemsId();
        cancelId = R.string.cancel;
        onItemClickListener = getOnItemClickListener();
    }

    public interface SelectAvatarDialogContainer {

        void onTakePhoto();
        void onSelectFromGallery();
        void forbidClose();
    }

}

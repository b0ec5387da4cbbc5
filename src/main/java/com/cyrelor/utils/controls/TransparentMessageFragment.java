/*
 * Shows the argument text in a full-screen layer. A tap on it calls onMessageClose on the
 * container that FragmentBase.getParent finds. Without arguments, the text is set to null and
 * shows empty.
 */
package com.cyrelor.utils.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrelor.utils.FragmentArgs;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.R;

/**
 * Message laid over the screen below it. The text comes in the "FragmentMode" argument; a tap
 * anywhere asks the nearest ITransparentMessageContainer to close the message.
 */
public class TransparentMessageFragment extends FragmentBase {

    public interface ITransparentMessageContainer {
        /**
         * The tap handler below ignores the boolean this returns, so the container must close the
         * message itself.
         */
        boolean onMessageClose();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_transparent_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The text is read in onViewCreated, so a recreated fragment shows the same message from
        // its saved arguments.
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.text)).setText(args != null ? args.getString(FragmentArgs.FragmentMode) : null);

        // Clickable, so taps do not reach the screen underneath.
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no container is found, the tap does nothing and the message stays on
                // screen.
                ITransparentMessageContainer container = getParent(ITransparentMessageContainer.class);
                if (container != null)
                    container.onMessageClose();
            }
        });
    }
}

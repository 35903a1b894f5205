/*
 * Shows the login_required layout and makes the whole view clickable: a tap starts AuthActivity_
 * for a result with request code 0, so the result comes back to this fragment.
 */
package com.fenratix;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LoginNoticeFragment extends FixedFragment{

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.login_required, container, false);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AuthActivity_.class);

                startActivityForResult(intent, 0);
            }
        });
        return layout;
    }
}

/*
 * Login dialog with account and password fields, placed by margins the caller gives through
 * setMargin. Its side image is sized to the screen in onResume. When the enter transition ends,
 * the image fades in over one second. Submitting sends the credentials to MainActivity as a
 * task-19 bundle through FragmentCallBack. Nothing is sent when either field is empty.
 */
package com.daldenix.vtecsalemaster.Fragment.Main;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.Activity.MainActivity;
import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.R;

public class Login extends DialogFragment {
    private View rootView;
    private EditText ed_Account, ed_Password;
    private ImageView image;
    /**
     * Applied once in onActivityCreated, so setMargin must be called before the view is built to
     * take effect.
     */
    private int leftMargin = 0, topMargin = 0;
    private FragmentCallBack fragmentCallBack;

    public void setMargin(int left, int top) {
        leftMargin = left;
        topMargin = top;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a MainActivity, which receives the login bundle.
        fragmentCallBack = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView = getView();
        image = rootView.findViewById(R.id.Login_img_drawable);

        // The container fills the parent and is pushed down by topMargin.
        RelativeLayout.LayoutParams linearParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        linearParams1.topMargin = topMargin;
        rootView.findViewById(R.id.login_container).setLayoutParams(linearParams1);

        // One params object is shared by both fields, so both get the same leftMargin and wrap
        // their content.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.leftMargin = leftMargin;
        ed_Account = rootView.findViewById(R.id.login_ed_account);
        ed_Account.setLayoutParams(linearParams);
        ed_Password = rootView.findViewById(R.id.login_ed_password);
        ed_Password.setLayoutParams(linearParams);
        rootView.findViewById(R.id.login_btn_submit).setOnClickListener(OnSubmit);
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The image takes three fifths of the screen width at full height, pinned to the right.
        // For example, a 1920-pixel-wide screen gives 1152 pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(metrics.widthPixels * 3 / 5, metrics.heightPixels);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        image.setLayoutParams(params);
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Without a custom animation (id 0, e.g. a restored fragment) a still one of no length
        // stands in, so the image still fades in at its end.
        Animation animation = nextAnim == 0 ? new AlphaAnimation(1f, 1f) : AnimationUtils.loadAnimation(getActivity(), nextAnim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // rootView is set in onActivityCreated. If it is still null, the fade is skipped.
                if(rootView != null) {
                    //noinspection ObjectAnimatorBinding
                    ObjectAnimator animator = ObjectAnimator.ofFloat(image, "alpha", 0f, 1f);
                    // The image goes from invisible to fully opaque over 1000 ms after the
                    // transition ends.
                    animator.setDuration(1000);
                    animator.start();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    private View.OnClickListener OnSubmit = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.e("OnSubmit","OnSubmit");
            String account = ed_Account.getText().toString();
            String password = ed_Password.getText().toString();
            Bundle bundle = new Bundle();
            bundle.putInt("task", 19);
            bundle.putString("Account",account);
            bundle.putString("Password",password);

            // The bundle is built first but only sent when both fields are non-empty. Otherwise a
            // toast asks for input and nothing happens.
            if(account.equals("") || password.equals("")) {
                Toast.makeText(view.getContext(), "Please enter your account.", Toast.LENGTH_SHORT).show();
            } else {
                fragmentCallBack.callbackFromFrag(bundle);
            }
        }
    };
}

/*
 * Joins five activity ImageButtons into one tab bar: each gets a name tag and all share this
 * listener. A click clears every selection and sends the activity a Bundle whose "FragmentID"
 * names the pressed tab. onClick only clears; highlighting a tab is left to setSelected.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.daldenix.vtecsalemaster.Activity.PresentActivity;
import com.daldenix.vtecsalemaster.Interface.ButtonsCallBack;

//此為外部提出共用之Class
public class PresentButtons implements View.OnClickListener {
	/** Class variable */
	private ImageButton show, use, spec, attachment, document;
	private ButtonsCallBack buttonsCallBack;

	/**
	 * @param activity
	 * *Fragment 轉換按鍵 呼叫 @see com.daldenix.vtecsalemaster.Interface.ButtonsCallBack
	 */
	public PresentButtons(Activity activity, int btn_show, int btn_use, int btn_spec, int btn_attachment, int btn_document) {
		// The ids must belong to ImageButtons in the activity's current layout, so this must run
		// after setContentView. A missing id gives null, which fails at setTag.
		this.show = (ImageButton) activity.findViewById(btn_show);
		this.use = (ImageButton) activity.findViewById(btn_use);
		this.spec = (ImageButton) activity.findViewById(btn_spec);
		this.attachment = (ImageButton) activity.findViewById(btn_attachment);
		this.document = (ImageButton) activity.findViewById(btn_document);

		this.show.setTag("show");
		this.use.setTag("use");
		this.spec.setTag("spec");
		this.attachment.setTag("attachment");
		this.document.setTag("document");

		this.show.setOnClickListener(this);
		this.use.setOnClickListener(this);
		this.spec.setOnClickListener(this);
		this.attachment.setOnClickListener(this);
		this.document.setOnClickListener(this);

		// The activity must implement ButtonsCallBack, or this cast throws ClassCastException.
		buttonsCallBack = (ButtonsCallBack) activity;
	}

	public void setEnabled(boolean enabled) {
		show.setEnabled(enabled);
		use.setEnabled(enabled);
		spec.setEnabled(enabled);
		attachment.setEnabled(enabled);
		document.setEnabled(enabled);
	}

	private void unSelected() {
		show.setSelected(false);
		use.setSelected(false);
		spec.setSelected(false);
		attachment.setSelected(false);
		document.setSelected(false);
	}

	/**
	 * @param i
	 *   0=show 1=use 2=spec 3=attachment 4=document
	 */
	public void setSelected(int i) {
		// Marks only the given tab and leaves the others as they are, so it belongs after the
		// clearing in onClick. A value that matches no case selects nothing.
		switch (i) {
			case PresentActivity.FRAGMENT_SHOW:
				show.setSelected(true);
				break;
			case PresentActivity.FRAGMENT_SPEC:
				spec.setSelected(true);
				break;
			case PresentActivity.FRAGMENT_USE:
				use.setSelected(true);
				break;
			case PresentActivity.FRAGMENT_ATTACHMENT:
				attachment.setSelected(true);
				break;
			case PresentActivity.FRAGMENT_DOCUMENT:
				document.setSelected(true);
				break;
		}
	}

	@Override
	public void onClick(View view) {
		unSelected();
		Bundle bundle = new Bundle();
		// Each tag set in the constructor maps to its own FragmentID constant.
		switch ((String) view.getTag()) {
			case "show":
				bundle.putInt("FragmentID", PresentActivity.FRAGMENT_SHOW);
				break;

			case "use":
				bundle.putInt("FragmentID", PresentActivity.FRAGMENT_USE);
				break;
			case "spec":
				bundle.putInt("FragmentID", PresentActivity.FRAGMENT_SPEC);
				break;
			case "attachment":
				bundle.putInt("FragmentID", PresentActivity.FRAGMENT_ATTACHMENT);
				break;
			case "document":
				bundle.putInt("FragmentID", PresentActivity.FRAGMENT_DOCUMENT);
				break;
		}
		// The callback is called directly inside the click, after every tab has been cleared.
		buttonsCallBack.callbackFromButtons(bundle);
	}
}

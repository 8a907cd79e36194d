/*
 * A support form screen: the user picks a topic from a popup, types a title, optional name and
 * email and a message, and taps send. The send handler checks connectivity, then required fields,
 * then email format, and only then builds an IzmirApi.SendQuestionRequest and hands it to
 * SendQuestionTask. The task posts the request off the UI thread and reports the result in a
 * dialog, clearing the form on success. The view fields are filled once in onCreateView and shared
 * by the listeners, the popup, clearForm and the task, so none of these can run before the view
 * exists.
 */
package com.tk.ibb.izmirtrafik.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.AboutActivity;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.utils.Utils;

import java.net.HttpURLConnection;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

/**
 * Must be hosted by AboutActivity, because onCreateView casts getActivity() to it to read the back
 * arrow's height.
 */
public class AboutSupportFragment extends Fragment {

    private RelativeLayout rlFormTopic;
    private TextView tvFormTopicText;
    private RelativeLayout rlFormTitle;
    private RelativeLayout rlFormName;
    private RelativeLayout rlFormEmail;
    private EditText etFormTitle;
    private EditText etFormName;
    private EditText etFormEmail;
    private EditText etFormMessage;
    private Button btnSend;
    private LinearLayout llTopPaddedFrame;

    /**
     * Fetched in onCreateView and used only by the row click listener to raise the soft keyboard
     * after focusing a field.
     */
    private InputMethodManager imm;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_about_support, container, false);

        rlFormTopic = (RelativeLayout) root.findViewById(R.id.rl_form_topic);
        tvFormTopicText = (TextView) root.findViewById(R.id.tv_form_topic_text);
        rlFormTitle = (RelativeLayout) root.findViewById(R.id.rl_form_title);
        rlFormName = (RelativeLayout) root.findViewById(R.id.rl_form_name);
        rlFormEmail = (RelativeLayout) root.findViewById(R.id.rl_form_email);
        etFormTitle = (EditText) root.findViewById(R.id.et_form_title);
        etFormName = (EditText) root.findViewById(R.id.et_form_name);
        etFormEmail = (EditText) root.findViewById(R.id.et_form_email);
        etFormMessage = (EditText) root.findViewById(R.id.et_form_message);
        btnSend = (Button) root.findViewById(R.id.btn_send);

        llTopPaddedFrame = (LinearLayout) root.findViewById(R.id.ll_top_padded_frame);
        // Pushes the content down by the back arrow's current height so it starts below that
        // arrow; if the arrow has not been laid out yet its height is 0 and no top padding is
        // added.
        llTopPaddedFrame.setPadding(
                llTopPaddedFrame.getPaddingStart(),
                ((AboutActivity) getActivity()).getBackArrowView().getHeight(),
                llTopPaddedFrame.getPaddingEnd(),
                llTopPaddedFrame.getPaddingBottom());

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        rlFormTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupTopics();
            }
        });

        // Shared by the title, name and email rows so a tap anywhere on a row focuses its EditText
        // and shows the keyboard. The view is cast to RelativeLayout, so it must only be attached
        // to such rows; if a row held several EditTexts, the last one would end up focused.
        View.OnClickListener etFocusRequestListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout containerLayout = (RelativeLayout) v;
                for (int i = 0; i < containerLayout.getChildCount(); i++) {
                    View childView = containerLayout.getChildAt(i);
                    if (childView instanceof EditText) {
                        childView.requestFocus();

                        imm.showSoftInput(childView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        };

        rlFormTitle.setOnClickListener(etFocusRequestListener);
        rlFormName.setOnClickListener(etFocusRequestListener);
        rlFormEmail.setOnClickListener(etFocusRequestListener);

        // While a finger is down on the message box, the parent is told not to intercept touches,
        // so scrolling inside the box is not taken over by a scrolling container; ACTION_UP hands
        // interception back. Returning false lets the EditText still handle the touch itself.
        etFormMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first, so a form with empty fields and no network shows
                // the no-internet dialog, not the empty-field one.
                if (!Utils.checkInternetConnection(getContext())) {
                    SimpleDialogFragment.SimpleDialogBuilder b = SimpleDialogFragment.createBuilder(getContext(), getActivity().getSupportFragmentManager())
                            .setTitle(R.string.dialog_error)
                            .setMessage(R.string.err_no_internet_connection)
                            .setPositiveButtonText(R.string.dialog_ok);
                    if (b != null)
                        b.showAllowingStateLoss();
                } else {
                    String topic = tvFormTopicText.getText().toString();
                    String title = etFormTitle.getText().toString();
                    String name = etFormName.getText().toString();
                    String email = etFormEmail.getText().toString();
                    String message = etFormMessage.getText().toString();

                    // Topic, title and message are required; name and email may be empty. The
                    // topic comes from the TextView set by the popup, so it stays empty until a
                    // topic is picked.
                    if (topic.isEmpty() || title.isEmpty() || message.isEmpty()) {
                        SimpleDialogFragment.SimpleDialogBuilder b = SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                                .setTitle(R.string.dialog_error)
                                .setMessage(R.string.about_support_sent_field_empty)
                                .setPositiveButtonText(R.string.dialog_ok);
                        if (b != null)
                            b.showAllowingStateLoss();
                    } else if (!email.isEmpty() && !Utils.validateEmailAddress(email)) {
                        // Email is optional but, when present, must pass
                        // Utils.validateEmailAddress; for example title "Delay", message "Late"
                        // and email "abc" stop here if that check rejects "abc".
                        SimpleDialogFragment.SimpleDialogBuilder b = SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                                .setTitle(R.string.dialog_error)
                                .setMessage(R.string.about_support_sent_email_format_incorrect)
                                .setPositiveButtonText(R.string.dialog_ok);
                        if (b != null)
                            b.showAllowingStateLoss();
                    } else {
                        // Reached only when all checks pass; the raw strings go into the request
                        // without trimming.
                        IzmirApi.SendQuestionRequest request = new IzmirApi.SendQuestionRequest(
                                topic,
                                title,
                                name,
                                email,
                                message);
                        // A new task is created per send because an AsyncTask instance can execute
                        // only once.
                        new SendQuestionTask().execute(request);
                    }
                }
            }
        });

        return root;
    }

    /**
     * Builds the topic menu from R.array.topics each time it opens, anchored to the topic text.
     * The chosen item's title is copied into tvFormTopicText, which is where the send handler
     * reads the topic.
     */
    private void showPopupTopics() {
        PopupMenu popup = new PopupMenu(rlFormTopic.getContext(), tvFormTopicText);

        Menu menu = popup.getMenu();

        String[] topics = getResources().getStringArray(R.array.topics);
        for (String topic : topics) {
            menu.add(topic);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                tvFormTopicText.setText(item.getTitle());
                // Returning true marks the click as handled.
                return true;
            }
        });

        popup.show();
    }

    /**
     * Empties all five inputs; with the topic cleared too, a second send fails the required-field
     * check until a topic is picked again.
     */
    public void clearForm() {
        tvFormTopicText.setText("");
        etFormTitle.setText("");
        etFormName.setText("");
        etFormEmail.setText("");
        etFormMessage.setText("");
    }

    /**
     * Inner, non-static task, so it reaches getActivity(), getFragmentManager() and clearForm() of
     * the fragment that started it.
     */
    public class SendQuestionTask extends AsyncTask<IzmirApi.SendQuestionRequest, Void, Response> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Response doInBackground(final IzmirApi.SendQuestionRequest... request) {
            Response response = null;
            try {
                // A RestAdapter and service proxy are built on every send, with null passed to
                // getRestAdapter.
                RestAdapter restAdapter = IzmirApi.getRestAdapter(null);
                IzmirApi.SendQuestion sendQuestionApi = restAdapter.create(IzmirApi.SendQuestion.class);
                // Only the first request of the varargs array is sent; execute is always called
                // with exactly one.
                response = sendQuestionApi.sendQuestion(request[0]);
            } catch (final RetrofitError e) {
                Timber.e(e);
                // doInBackground runs on a worker thread, so the Toast has to be posted to the UI
                // thread, if the user is still on the screen.
                final Activity activity = getActivity();
                // Returning null here matches the error path below; onPostExecute then sees no
                // activity and returns early as well.
                if (activity == null)
                    return null;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = IzmirApi.resolveApiError(activity, e);
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response response) {
            // Only status 201 counts as success. A null response (after a RetrofitError) or any
            // other status shows the error dialog. After a RetrofitError, both the toast and this
            // dialog appear. Once the user has left the screen, neither is shown.
            if (getActivity() == null)
                return;
            if (response != null && response.getStatus() == HttpURLConnection.HTTP_CREATED) {
                SimpleDialogFragment.SimpleDialogBuilder b = SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                        .setTitle(R.string.dialog_success)
                        .setMessage(R.string.about_support_sent_successfully)
                        .setPositiveButtonText(R.string.dialog_ok);
                if (b != null)
                    b.showAllowingStateLoss();

                // The form is cleared only after a 201, so on any error the user's input stays for
                // a retry.
                clearForm();
            } else {
                SimpleDialogFragment.SimpleDialogBuilder b = SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                        .setTitle(R.string.dialog_error)
                        .setMessage(R.string.about_support_sent_error)
                        .setPositiveButtonText(R.string.dialog_ok);
                if (b != null)
                    b.showAllowingStateLoss();
            }
        }
    }

}

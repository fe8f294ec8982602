/*
 * Builds the home screen of six tiles in three rows, sized from the screen width, and routes each
 * tap to a screen. Five tiles replace the fragment in main_container with a new Template, Draft,
 * Sent, Group or BuyCredit fragment and add that change to the back stack under a name, so Back
 * returns here; the send tile starts SendActivity instead. Each time the fragment resumes with a
 * network connection it runs LoginCheckTask. It expects MainActivity as its host and clears that
 * activity's header title.
 */
package application.com.SMS1s2u;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class HomeFragment extends android.support.v4.app.Fragment {

    LinearLayout rowOne, rowTwo, rowThree;
    RelativeLayout sendSmsButton, templateButton, draftButton, sentButton, groupButton, buyCreditButton;
    Context context;
    /**
     * Shared by all tile listeners; each tap overwrites it with a fresh transaction before
     * committing, so no transaction is committed twice.
     */
    android.support.v4.app.FragmentTransaction transaction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        ((MainActivity) getActivity()).setHeaderTitle("");

        context = view.getContext();

        rowOne = (LinearLayout) view.findViewById(R.id.ll_one);
        rowTwo = (LinearLayout) view.findViewById(R.id.ll_two);
        rowThree = (LinearLayout) view.findViewById(R.id.ll_three);

        sendSmsButton = (RelativeLayout) view.findViewById(R.id.rl_sendsms);
        templateButton = (RelativeLayout) view.findViewById(R.id.rl_template);
        draftButton = (RelativeLayout) view.findViewById(R.id.rl_draft);
        sentButton = (RelativeLayout) view.findViewById(R.id.rl_sent_sms);
        groupButton = (RelativeLayout) view.findViewById(R.id.rl_manage_groups);
        buyCreditButton = (RelativeLayout) view.findViewById(R.id.rl_buy_credit);


        // Generate buttons height
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Each row is half the screen width plus 5 pixels tall: on a 1080-pixel-wide screen that
        // is 540 + 5 = 545 pixels.
        int h = (size.x / 2) + 5;
        rowOne.getLayoutParams().height = h;
        rowTwo.getLayoutParams().height = h;
        rowThree.getLayoutParams().height = h;

        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sending opens a separate activity rather than replacing the fragment, so it adds
                // no back-stack entry here.
                startActivity(new Intent(context, SendActivity.class));
            }
        });

        templateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new fragment instance is built on every tap, so the target screen always
                // starts from a fresh instance.
                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new TemplateFragment()).addToBackStack("Template");
                transaction.commit();
            }
        });

        draftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new DraftFragment()).addToBackStack("Draft");
                transaction.commit();
            }
        });

        sentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new SentSmsFragment()).addToBackStack("Sent");
                transaction.commit();
            }
        });

        groupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new GroupFragment()).addToBackStack("Group");
                transaction.commit();
            }
        });

        buyCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new BuyCreditFragment()).addToBackStack("BuyCredit");
                transaction.commit();
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // context is set from the view in onCreateView(), so this depends on onCreateView() having run first.
        ConnectionChecker cChecker = new ConnectionChecker(context);

        // The login check runs only when ConnectionChecker reports a connection; when offline,
        // resuming does nothing here.
        if(cChecker.isConnected())
            new LoginCheckTask(context).execute();
    }
}

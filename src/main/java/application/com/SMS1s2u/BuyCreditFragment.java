/*
 * Builds the credit screen inside MainActivity. It sets the shared header title, shows the credit
 * stored in UserPrefs, and sends a tap on the buy button out to the browser through a view intent.
 */
package application.com.SMS1s2u;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the balance and opens the gateway's web page, where credit is bought in the browser.
 */
public class BuyCreditFragment extends android.support.v4.app.Fragment {

    TextView balanceView;
    Button buyButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_credit, container, false);
        ((MainActivity) getActivity()).setHeaderTitle("Buy Credit");

        balanceView = (TextView) view.findViewById(R.id.tv_buy_credit_balance);
        buyButton = (Button) view.findViewById(R.id.btn_buy_credit);

        // The credit is read once, when the view is built, so a later change in UserPrefs appears
        // only after the view is recreated.
        balanceView.setText("Balance: " + UserPrefs.getCredit(view.getContext()));

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.textgateway.example/")));
            }
        });

        return view;
    }
}

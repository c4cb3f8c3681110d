/*
 * Dialog offering a purchase. newInstance puts an optional price into the arguments, onCreate
 * reads it back, and onCreateView hides the price row when it is null or shows it formatted
 * otherwise. The button calls onPurchase on the hosting context, which onAttach requires to
 * implement PurchaseDialogListener.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class PurchaseDialog extends DialogFragment {

    public interface PurchaseDialogListener {
        void onPurchase (PurchaseDialog dialog);
    }

    private String price = null;
    private PurchaseDialogListener listener;

    /**
     * Keeping the price in the arguments bundle lets it survive when the system re-creates the
     * fragment, unlike a constructor field.
     */
    public static PurchaseDialog newInstance(String price){
        Bundle bundle = new Bundle();
        bundle.putString("price", price);
        PurchaseDialog dialog = new PurchaseDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the listener fails here, at attach time, with a
            // ClassCastException rather than later on a button click.
            this.listener = (PurchaseDialogListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context + " must implement RegWizardCallback ");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null){
            if (getArguments().containsKey("price")) {
                this.price = getArguments().getString("price");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wherehesoloensiscornelistemples, container);
        LinearLayout linearLayout = rootView.findViewById(R.id.slopesmysticismincreaseddensitybahasa);

        // With no price the whole price layout is hidden, not just its text.
        if (this.price == null) linearLayout.setVisibility(View.GONE);

        Button button = rootView.findViewById(R.id.reigncoinssurayaminorbuffalo);
        button.setText(StringResolver.get(getContext(), R.string.ReferenceseditRateEvolutionarily));
        TextView textView = rootView.findViewById(R.id.doisciencesystemsearlysurrender);
        TextView priceView = rootView.findViewById(R.id.fieldssirpopulation);
        textView.setText(StringResolver.get(getContext(), R.string.AgoEstimateFive));
        // The price string is substituted into a resolved format string, so the format decides
        // where it appears.
        if (this.price != null) priceView.setText(String.format(StringResolver.get(getContext(), R.string.RoutesOverallSouthamptonConfucianismJoe), this.price));

        // listener is set in onAttach, which runs before any view is created, so it is present by
        // the time the button can be clicked.
        button.setOnClickListener((view) -> listener.onPurchase(PurchaseDialog.this));

        return rootView;
    }
}

/*
 * Shows one borrower record loaded from BookLibraryDatabase and lets the hosting activity read
 * back what the fields hold. onCreate reads the arguments: item_id selects the row, and the mere
 * presence of use_horizontal or use_readonly sets the two layout flags; it then loads the borrower
 * and titles the host's toolbar. onCreateView picks one of four layouts from those flags, fills
 * the fields, wires the delete button and relabels the two custom fields from preferences, and
 * onActivityCreated narrows the horizontal layout once its width is known. buildBorrower and
 * setBarcode work on the inflated view, so they need onCreateView to have run first.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * A fragment showing the details of a single borrower,
 * either editable or read-only, in a vertical or horizontal layout.
 */
public class BorrowerDetailFragment extends Fragment {
    /**
     * Raw item_id argument; it stays empty when onCreate finds no such key. The delete handlers
     * pass this string to queryBorrowsByContactId.
     */
    private String itemId = "";
    /**
     * Row loaded in onCreate; onCreateView fills the fields and wires delete only when it is
     * non-null, and buildBorrower returns null when it is null.
     */
    private Borrower borrower;
    /**
     * Set in onCreate when the use_horizontal key is present, whatever its value; it selects the
     * horizontal layouts and turns on the width adjustment in onActivityCreated.
     */
    private boolean horizontal=false;
    /**
     * Set when use_readonly is present; it selects the read-only layouts, makes buildBorrower and
     * onCreateView treat the fields as TextView, and makes setBarcode do nothing.
     */
    private boolean readOnly=false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BorrowerDetailFragment() {
    }

    /**
     * Builds the confirmation dialog but does not show it; the delete handlers show it only after
     * finding no borrow records. Confirming deletes the contact with the given id and finishes the
     * activity, and cancelling only dismisses the dialog.
     */
    private AlertDialog buildDeleteDialog(final Activity activity, final String id){
        AlertDialog ad=new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.deleteContact))
                .setMessage(getResources().getString(R.string.doyouwanttodel))
                .setIcon(R.drawable.ic_delete_forever_black_18dp)
                .setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A fresh database handle is opened for the delete and closed before
                            // the activity finishes. If any step throws, the remaining steps are
                            // skipped and the dialog is only dismissed.
                            BookLibraryDatabase db = new BookLibraryDatabase(activity.getBaseContext());
                            db.deleteContact(id);
                            db.close();
                            activity.finish();
                         }
                        catch(Exception ex){}
                        // Runs after the try block whether or not the delete went through.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        return ad;
    }

    /**
     * Returns the item_id string from the arguments, or an empty string if onCreate found none.
     */
    public String getItemId(){
        return itemId;
    }

    /**
     * Writes a scanned barcode into the editable barcode field; in read-only mode the call is
     * ignored. getView() must be non-null, so this belongs after onCreateView and before the view
     * is destroyed.
     */
    public void setBarcode(String scannedBarcode){
        if (!readOnly) {
            EditText txtBarcode = (EditText) getView().findViewById(R.id.txtBarcode);
            if (txtBarcode != null) {
                txtBarcode.setText(scannedBarcode);
            }
        }
    }

    /**
     * Rebuilds a Borrower from what the fields currently show, keeping the loaded borrower's id.
     * Returns null when no borrower was loaded; when the view is gone, every text value comes back
     * empty. The fourteenth constructor argument is 0.0 in both branches.
     */
    public Borrower buildBorrower(){
        Borrower ret=null;
        if (this.readOnly) {
            if (this.borrower != null) {
                String lastname = "";
                String nok = "";
                String mobile = "";
                String add1 = "";
                String add2 = "";
                String add3 = "";
                String city = "";
                String county = "";
                String postcode = "";
                String directline = "";
                String email = "";
                String stuClass = "";
                String barcode = "";
                String teacher="";
                String teacherEmail="";
                // Without a view the empty defaults above are passed for every field.
                View v = getView();
                if (v != null) {
                    lastname = ((TextView) v.findViewById(R.id.txtLastname)).getText().toString();
                    mobile = ((TextView) v.findViewById(R.id.txtMobile)).getText().toString();
                    nok = ((TextView) v.findViewById(R.id.txtNOK)).getText().toString();
                    add1 = ((TextView) v.findViewById(R.id.txtAdd1)).getText().toString();
                    add2 = ((TextView) v.findViewById(R.id.txtAdd2)).getText().toString();
                    add3 = ((TextView) v.findViewById(R.id.txtAdd3)).getText().toString();
                    city = ((TextView) v.findViewById(R.id.txtCity)).getText().toString();
                    county = ((TextView) v.findViewById(R.id.txtCounty)).getText().toString();
                    postcode = ((TextView) v.findViewById(R.id.txtPO)).getText().toString();
                    email = ((TextView) v.findViewById(R.id.txtEmail)).getText().toString();
                    barcode = ((TextView) v.findViewById(R.id.txtBarcode)).getText().toString();
                    directline = ((TextView) v.findViewById(R.id.txtDirectLine)).getText().toString();
                    stuClass = ((TextView) v.findViewById(R.id.txtClass)).getText().toString();

                    teacher=((TextView) v.findViewById(R.id.txtTeacher)).getText().toString();
                    teacherEmail=((TextView) v.findViewById(R.id.txtTeacherEmail)).getText().toString();

                }
                // The constructor takes the values in its own order, not the order they are read:
                // directline comes before mobile, and barcode before the 0.0 and the class.
                ret = new Borrower(this.borrower.getId(), lastname, nok, add1, add2, add3, city, county, postcode, directline,
                        mobile, email, barcode, 0.0, stuClass, teacher, teacherEmail);
            }
        } else {
            if (this.borrower != null) {
                String lastname = "";
                String nok = "";
                String mobile = "";
                String add1 = "";
                String add2 = "";
                String add3 = "";
                String city = "";
                String county = "";
                String postcode = "";
                String directline = "";
                String email = "";
                String stuClass = "";
                String barcode = "";
                String teacher="";
                String teacherEmail="";
                // Same readout as the read-only branch, with the views cast to EditText because an
                // editable layout was inflated.
                View v = getView();
                if (v != null) {
                    lastname = ((EditText) v.findViewById(R.id.txtLastname)).getText().toString();
                    mobile = ((EditText) v.findViewById(R.id.txtMobile)).getText().toString();
                    nok = ((EditText) v.findViewById(R.id.txtNOK)).getText().toString();
                    add1 = ((EditText) v.findViewById(R.id.txtAdd1)).getText().toString();
                    add2 = ((EditText) v.findViewById(R.id.txtAdd2)).getText().toString();
                    add3 = ((EditText) v.findViewById(R.id.txtAdd3)).getText().toString();
                    city = ((EditText) v.findViewById(R.id.txtCity)).getText().toString();
                    county = ((EditText) v.findViewById(R.id.txtCounty)).getText().toString();
                    postcode = ((EditText) v.findViewById(R.id.txtPO)).getText().toString();
                    email = ((EditText) v.findViewById(R.id.txtEmail)).getText().toString();
                    barcode = ((EditText) v.findViewById(R.id.txtBarcode)).getText().toString();
                    directline = ((EditText) v.findViewById(R.id.txtDirectLine)).getText().toString();
                    stuClass = ((EditText) v.findViewById(R.id.txtClass)).getText().toString();
                    teacher=((EditText) v.findViewById(R.id.txtTeacher)).getText().toString();
                    teacherEmail=((EditText) v.findViewById(R.id.txtTeacherEmail)).getText().toString();

                }
                ret = new Borrower(this.borrower.getId(), lastname, nok, add1, add2, add3, city, county, postcode, directline,
                        mobile, email, barcode, 0.0, stuClass, teacher, teacherEmail);
            }
        }
        return ret;
    }

    /**
     * Shows a short toast through the application context; the fragment must still be attached,
     * since getActivity() is used.
     */
    public void showToast(String message){
        Context ctx=getActivity().getApplicationContext();
        Toast toast=Toast.makeText(ctx,message,Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Only the horizontal layouts have their width adjusted.
        if (horizontal){
            // The fragment's width is not known until layout, so a global layout listener waits
            // for the first pass that reports a non-zero width.
            final ViewTreeObserver observer = getView().getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int width  = getView().getWidth();
                    int height = getView().getHeight();
                    // A zero width leaves the listener registered, so it tries again on the next
                    // layout pass.
                    if (width>0) {
                        HorizontalScrollView scrollview = (HorizontalScrollView) getView().findViewById(R.id.linlayP);
                        if (scrollview != null) {
                            ViewGroup.LayoutParams params = scrollview.getLayoutParams();
                            // Both containers are set 100 px narrower than the fragment view: a
                            // view 1080 px wide gives each a width of 980 px.
                            params.width = width - 100;
                            scrollview.requestLayout();
                        }
                        TableLayout tl = (TableLayout) getView().findViewById(R.id.linlay);
                        if (tl != null) {
                            ViewGroup.LayoutParams params = tl.getLayoutParams();
                            params.width = width - 100;
                            tl.requestLayout();
                        }

                        // Unregister the listener once it fires so don't get called all the time.
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an item_id argument nothing is loaded: itemId stays empty, borrower stays null,
        // both flags stay false and the title is left alone.
        if (getArguments().containsKey("item_id")) {
            String id = getArguments().getString("item_id");
            // Only the presence of these keys is checked; their values are never read.
            if(getArguments().containsKey("use_horizontal")){
                horizontal=true;
            }
            if(getArguments().containsKey("use_readonly")){
                readOnly=true;
            }

            itemId=id;
            Borrower ret=null; 
            // Kept if the query returns no row, so ret is never null when the title is set below;
            // its id is -1.
            ret=new Borrower(-1,"tt","tt","222","test"); 

            BookLibraryDatabase db=new BookLibraryDatabase(getActivity().getBaseContext());
            // The id must parse as an integer; Integer.valueOf throws NumberFormatException
            // otherwise.
            Cursor curs=db.queryContactById(Integer.valueOf(id).intValue());
            if(curs!=null){
                try{
                    // Every returned row is read and the last one wins; with a single match that
                    // row becomes the borrower.
                    while(curs.moveToNext()){
                        ret=Borrower.fromCursor(curs);
                    }
                }finally{
                    // The finally block closes the cursor even when fromCursor throws.
                    curs.close();
                }
            }
            db.close();
            this.borrower=ret;

            // The toolbar belongs to the host activity and is looked up there; hosts without
            // toolbar_layout get no title.
            CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) getActivity().findViewById(R.id.toolbar_layout);
            if (appBarLayout != null) {
                // The display name of the default locale's language is compared with the chinese
                // string resource to pick the title form.
                String current= Locale.getDefault().getDisplayLanguage();
                String tochinese=getResources().getString(R.string.chinese);
                // In Chinese the title shows only the name, otherwise class and name
                if (current.equals(tochinese)) {
                    appBarLayout.setTitle(ret.getName());
                }
                else{
                    // For example class 3B and name Smith give the title "3B Smith".
                    appBarLayout.setTitle(ret.getStuClass() + " " + ret.getName());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
        // The two flags pick one of four layouts: readOnly chooses the read-only variants and
        // horizontal the wide ones.
        if (readOnly){
            if (horizontal){
                rootView = inflater.inflate(R.layout.item_detail_horizontal_readonly, container, false);
            } else {
                rootView = inflater.inflate(R.layout.item_detail_readonly, container, false);
            }
        } else {
            if (horizontal){
                rootView = inflater.inflate(R.layout.item_detail_horizontal, container, false);
            } else {
                rootView = inflater.inflate(R.layout.item_detail, container, false);
            }
        }

        // With no borrower loaded, the fields keep whatever the layout itself holds and the delete
        // button gets no handler.
        if(this.borrower!=null) {
            if (readOnly) {
                ((TextView) rootView.findViewById(R.id.txtLastname)).setText(this.borrower.getName());
                ((TextView) rootView.findViewById(R.id.txtMobile)).setText(this.borrower.getMobile());
                ((TextView) rootView.findViewById(R.id.txtNOK)).setText(this.borrower.getNokName());
                ((TextView) rootView.findViewById(R.id.txtAdd1)).setText(this.borrower.getAddress1());
                ((TextView) rootView.findViewById(R.id.txtAdd2)).setText(this.borrower.getAddress2());
                ((TextView) rootView.findViewById(R.id.txtAdd3)).setText(this.borrower.getAddress3());
                ((TextView) rootView.findViewById(R.id.txtCity)).setText(this.borrower.getCity());
                ((TextView) rootView.findViewById(R.id.txtCounty)).setText(this.borrower.getCounty());
                ((TextView) rootView.findViewById(R.id.txtPO)).setText(this.borrower.getPostcode());
                ((TextView) rootView.findViewById(R.id.txtEmail)).setText(this.borrower.getEmail());
                ((TextView) rootView.findViewById(R.id.txtBarcode)).setText(this.borrower.getBarcode());
                ((TextView) rootView.findViewById(R.id.txtDirectLine)).setText(this.borrower.getDirectLine());
                TextView txtTeacher=(TextView) rootView.findViewById(R.id.txtTeacher);
                // Only this field is null-checked; when the inflated layout has no txtTeacher
                // view, its setText is skipped.
                if (txtTeacher!=null) txtTeacher.setText(this.borrower.getTeacher());
                ((TextView) rootView.findViewById(R.id.txtTeacherEmail)).setText(this.borrower.getTeacherEmail());
                ((TextView) rootView.findViewById(R.id.txtClass)).setText(this.borrower.getStuClass());
                ImageButton btnDelete = ((ImageButton) rootView.findViewById(R.id.btnDelete));
                // Delete is offered only when the borrower has no borrow records; otherwise a
                // toast is shown. The handler takes the button's context as the Activity, or as a
                // wrapper around it (every item_detail* layout gives the button's parent an
                // android:theme, so that context is a ContextThemeWrapper around the Activity).
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View actionButton) {
                        Activity activity = null;
                        ContextWrapper ctw = (ContextWrapper) actionButton.getContext();
                        if (ctw != null) {
                            if (ctw instanceof Activity) {
                                activity = (Activity) ctw;
                            } else if (ctw.getBaseContext() instanceof Activity) {
                                activity = (Activity) ctw.getBaseContext();
                            }
                            if (activity != null) {
                                // recCount stays 0 if the query returns null or throws, and a
                                // count of 0 leads to the delete dialog.
                                int recCount = 0;
                                BookLibraryDatabase db = new BookLibraryDatabase(activity);
                                try {
                                    // The count uses itemId, the raw argument string, while the
                                    // dialog below deletes by the loaded borrower's numeric id.
                                    Cursor curs = db.queryBorrowsByContactId(itemId);
                                    if (curs != null) {
                                        recCount = curs.getCount();
                                    }
                                    curs.close();
                                } catch (Exception ex) {
                                    //ignore exception
                                } finally {
                                    // The database is closed in finally, whether or not the count
                                    // succeeded.
                                    db.close();
                                }
                                if (recCount == 0) {
                                    AlertDialog ad = buildDeleteDialog(activity, String.valueOf(borrower.getId()));
                                    ad.show();
                                } else {
                                    // The message is looked up through getActivity(), so the
                                    // fragment must still be attached when the button is pressed.
                                    showToast(getActivity().getResources().getString(R.string.couldnotdelete_borrower));
                                }
                            }
                        }
                    }
                });
            } else {
                ((EditText) rootView.findViewById(R.id.txtLastname)).setText(this.borrower.getName());
                ((EditText) rootView.findViewById(R.id.txtMobile)).setText(this.borrower.getMobile());
                ((EditText) rootView.findViewById(R.id.txtNOK)).setText(this.borrower.getNokName());
                ((EditText) rootView.findViewById(R.id.txtAdd1)).setText(this.borrower.getAddress1());
                ((EditText) rootView.findViewById(R.id.txtAdd2)).setText(this.borrower.getAddress2());
                ((EditText) rootView.findViewById(R.id.txtAdd3)).setText(this.borrower.getAddress3());
                ((EditText) rootView.findViewById(R.id.txtCity)).setText(this.borrower.getCity());
                ((EditText) rootView.findViewById(R.id.txtCounty)).setText(this.borrower.getCounty());
                ((EditText) rootView.findViewById(R.id.txtPO)).setText(this.borrower.getPostcode());
                ((EditText) rootView.findViewById(R.id.txtEmail)).setText(this.borrower.getEmail());
                ((EditText) rootView.findViewById(R.id.txtBarcode)).setText(this.borrower.getBarcode());
                ((EditText) rootView.findViewById(R.id.txtDirectLine)).setText(this.borrower.getDirectLine());
                ((EditText) rootView.findViewById(R.id.txtTeacher)).setText(this.borrower.getTeacher());
                ((EditText) rootView.findViewById(R.id.txtTeacherEmail)).setText(this.borrower.getTeacherEmail());
                ((EditText) rootView.findViewById(R.id.txtClass)).setText(this.borrower.getStuClass());
                ImageButton btnDelete = ((ImageButton) rootView.findViewById(R.id.btnDelete));
                // Same delete flow as the read-only branch: find the Activity from the button's
                // context, count borrow records for itemId, then offer the delete dialog only when
                // the count is 0, otherwise show the could-not-delete toast.
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View actionButton) {
                        Activity activity = null;
                        ContextWrapper ctw = (ContextWrapper) actionButton.getContext();
                        if (ctw != null) {
                            if (ctw instanceof Activity) {
                                activity = (Activity) ctw;
                            } else if (ctw.getBaseContext() instanceof Activity) {
                                activity = (Activity) ctw.getBaseContext();
                            }
                            if (activity != null) {
                                int recCount = 0;
                                BookLibraryDatabase db = new BookLibraryDatabase(activity);
                                try {
                                    Cursor curs = db.queryBorrowsByContactId(itemId);
                                    if (curs != null) {
                                        recCount = curs.getCount();
                                    }
                                    curs.close();
                                } catch (Exception ex) {
                                    //ignore exception
                                } finally {
                                    db.close();
                                }
                                if (recCount == 0) {
                                    AlertDialog ad = buildDeleteDialog(activity, String.valueOf(borrower.getId()));
                                    ad.show();
                                } else {
                                    showToast(getActivity().getResources().getString(R.string.couldnotdelete_borrower));
                                }
                            }
                        }
                    }
                });
            }
        }

        // Custom field labels come from the preferences
        Activity activity = null;
        // The Activity is found as in the delete handlers, either as the view's own context or as
        // the context it wraps; with neither, the labels keep their layout text.
        ContextWrapper ctw=(ContextWrapper)rootView.getContext();
        if (ctw!=null){
            if (ctw instanceof Activity) {
                activity = (Activity) ctw;
            } else {
                // This branch casts the wrapped context to ContextWrapper before checking for an
                // Activity.
                ContextWrapper baseContext = (ContextWrapper) ctw.getBaseContext();
                if (baseContext instanceof Activity)
                    activity = (Activity) baseContext;
            }
        }
        if (activity!=null) {
            // Labels are read from the default shared preferences under pref_contact_customfield1
            // and pref_contact_customfield2, falling back to the teacher and teacher email strings
            // in resources when a key is unset.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String label = prefs.getString("pref_contact_customfield1", activity.getResources().getString(R.string.teacher_label));
            TextView lblTemp= (TextView) rootView.findViewById(R.id.lblTeacher);
            // Layouts without the label view are left as they are.
            if (lblTemp!=null) lblTemp.setText(label);
            label = prefs.getString("pref_contact_customfield2", activity.getResources().getString(R.string.teacheremail_label));
            lblTemp= (TextView) rootView.findViewById(R.id.lblTeacherEmail);
            if (lblTemp!=null) lblTemp.setText(label);
        }
        return rootView;
    }
}

/*
 * Lets the user compose a greeting card over an image loaded from a URL and then share it as a
 * picture. onCreate reads the card name and image URL from the intent. setupViews binds the views
 * and starts the image load, and loadFacebookProfile fills the name and photo from stored profile
 * JSON. setupListeners wires the editing: text watchers copy typed text onto the card, seek bars
 * resize the photo and texts, touch drags move them, and the create button passes the card
 * container to AppUtils.saveViewAsImage and offers the returned path for sharing. imageHeight, set
 * when the card bitmap arrives, is shared with dragView as the lower limit for dragging.
 */
package com.fenberel.hamaraapp.ecard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.c.a.a_2;
import com.c.a.b_2;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.data.prefs.PreferenceStore;
import com.fenberel.hamaraapp.utils.AppUtils;
import com.fenberel.hamaraapp.utils.CircleTransform;

import java.io.File;

import org.json.JSONObject;

public class EcardsActivity extends AppCompatActivity {
    private ImageView cardImage;
    private SeekBar imageSizeSeekBar;
    private SeekBar nameSizeSeekBar;
    private SeekBar messageSizeSeekBar;
    private ImageView profilePic;
    private EditText messageInput;
    private CardView bottomSheetView;
    private LinearLayout messageColorLayout;
    private LinearLayout nameColorLayout;
    private LinearLayout photoShapeLayout;
    private LinearLayout nameSizeLayout;
    private LinearLayout imageSizeLayout;
    private LinearLayout messageSizeLayout;
    private EditText nameInput;
    private TextView nameText;
    private RelativeLayout cardContainer;
    private TextView messageText;
    private Button createButton;
    private ImageView circleShape;
    private ImageView rectangleShape;
    private Button nameColorButton;
    private TextView nameColorText;
    private Button messageColorButton;
    private TextView messageColorText;
    private String imageUrl;
    private String cardName;
    /**
     * Stays null until setupListeners runs, which is why onBackPressed checks it before reading
     * its state.
     */
    BottomSheetBehavior bottomSheet;

    /**
     * Pixel height of the card image scaled to the screen width. It is 0 until the card bitmap
     * arrives, and dragView then uses it as the bottom edge of the area a view can be dragged in.
     */
    private int imageHeight = 0;
    private int containerHeight = 0;

    /**
     * URL of the stored profile photo. It is empty until loadFacebookProfile finds one, and both
     * shape buttons do nothing while it is empty.
     */
    String photoUrl = "";

    private void prepareLayout() {
    }

    /**
     * Must run after imageUrl and cardName are read from the intent, since it loads the card image
     * from imageUrl and shows cardName as the starting message; every later method relies on the
     * view fields assigned here.
     */
    private void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cardImage = (ImageView) findViewById(R.id.image);
        imageSizeSeekBar = (SeekBar) findViewById(R.id.seekbar_image);
        nameSizeSeekBar = (SeekBar) findViewById(R.id.seekbar_name);
        messageSizeSeekBar = (SeekBar) findViewById(R.id.seekbar_message);

        profilePic = (ImageView) findViewById(R.id.profile_pic);
        messageInput = (EditText) findViewById(R.id.et_message);
        bottomSheetView = (CardView) findViewById(R.id.botton_sheet);
        messageColorLayout = (LinearLayout) findViewById(R.id.ll_msg_color);
        nameColorLayout = (LinearLayout) findViewById(R.id.ll_name_color);
        photoShapeLayout = (LinearLayout) findViewById(R.id.ll_photo_shape);
        nameSizeLayout = (LinearLayout) findViewById(R.id.ll_size_name);
        imageSizeLayout = (LinearLayout) findViewById(R.id.ll_size_image);
        messageSizeLayout = (LinearLayout) findViewById(R.id.ll_size_msg);
        nameInput = (EditText) findViewById(R.id.et_name);
        nameText = (TextView) findViewById(R.id.name);
        cardContainer = (RelativeLayout) findViewById(R.id.container);
        messageText = (TextView) findViewById(R.id.message);
        messageText.setTypeface(Typeface.MONOSPACE);
        createButton = (Button) findViewById(R.id.create);
        circleShape =  (ImageView)findViewById(R.id.circle);
        rectangleShape = (ImageView)findViewById(R.id.rectangle);
        nameColorButton = (Button) findViewById(R.id.color_name);
        nameColorText = (TextView) findViewById(R.id.textColorName);
        messageColorButton = (Button) findViewById(R.id.color_msg);
        messageColorText = (TextView) findViewById(R.id.textColorMsg);

        // With no image URL only a toast is shown, so imageHeight stays 0 and the container keeps
        // its layout height.
        if (!TextUtils.isEmpty(imageUrl)){

            AppUtils.log("Not null");
            // The load is asynchronous, so imageHeight is only set once the bitmap arrives; a
            // failed load and the preparing stage change nothing.
            Picasso.with(this).load(imageUrl).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    cardImage.setImageBitmap(bitmap);
                    // For example, a 800-wide, 600-high bitmap on a 1080-wide display gives
                    // scaledHeight = 600 * 1080 / 800 = 810.
                    int bitmapHeight = bitmap.getHeight();
                    int bitmapWidth = bitmap.getWidth();
                    int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
                    // scale the container height to the card image at screen width
                    int scaledHeight = bitmapHeight * displayWidth / bitmapWidth;
                    AppUtils.setViewHeight(cardContainer, scaledHeight);
                    // Saved for dragView, which clamps dragged views against it.
                    imageHeight = scaledHeight;

                }

                @Override
                public void onBitmapFailed(Drawable drawable) {

                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }
            });

        }else{
            AppUtils.showToast(this, "Ecard Not available");
        }


        // Both are filled before setupListeners adds the message watcher, so the card's text view
        // is set directly here rather than through the watcher.
        messageText.setText(cardName);
        messageInput.setText(cardName);
    }

    /**
     * Needs the views bound by setupViews and registers every editing handler on the card.
     */
    private void setupListeners() {
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);

        // Returning true consumes the touch, so the view keeps getting the MOVE and UP events that
        // follow its DOWN. One listener is shared by the message, the name and the photo.
        View.OnTouchListener dragListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                dragView(event, view);
                return true;
            }

        };

        // Tapping the sheet toggles it between expanded and collapsed; any state other than
        // expanded is treated as collapsed and gets expanded.
        bottomSheetView.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)
                                                       bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                                   else
                                                       bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                                               }
                                           }

        );

        // Every change to the name field is mirrored onto the card's name text; the message
        // watcher below does the same for the message.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nameText.setText(s);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                messageText.setText(s);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        messageText.setOnTouchListener(dragListener);
        nameText.setOnTouchListener(dragListener);
        profilePic.setOnTouchListener(dragListener);

        // Progress 0 to 150 maps to a square photo of 100 to 250 pixels, so progress 50 gives 150.
        // The starting progress is set before the listener is attached, so it does not resize the
        // photo until the bar is moved.
        imageSizeSeekBar.setMax(150);
        imageSizeSeekBar.setProgress(50);
        imageSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int side = progress + 100;

                profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        side, side);
                // Fresh RelativeLayout params of side by side pixels replace the photo's previous
                // layout params.
                profilePic.setLayoutParams(layoutParams);
                profilePic.setMinimumWidth(side);
                profilePic.setMinimumHeight(side);


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Progress 0 to 20 maps to text sizes 10 to 30 sp, since setTextSize with one argument
        // takes sp; progress 8 gives 18. As with the photo bar, the starting progress is set
        // before its listener and does not resize the text until the bar is moved.
        nameSizeSeekBar.setMax(20);
        messageSizeSeekBar.setMax(20);
        nameSizeSeekBar.setProgress(8);
        nameSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                nameText.setTextSize(progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        messageSizeSeekBar.setProgress(8);
        messageSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                messageText.setTextSize(progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Both shape buttons reload the profile photo from photoUrl, through CircleTransform here
        // and without a transform for the rectangle, and do nothing when no photo URL was found.
        circleShape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!photoUrl.isEmpty()){
                    Picasso.with(EcardsActivity.this)
                            .load(photoUrl)
                            .transform(new CircleTransform())
                            .into(profilePic);
                }
            }
        });

        rectangleShape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!photoUrl.isEmpty()){
                    Picasso.with(EcardsActivity.this)
                            .load(photoUrl)
                            .into(profilePic);
                }
            }
        });

        // The color handed to the callback colors both nameColorText and the card's name text; the
        // message button below does the same for messageColorText and the message.
        nameColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final a_2 colorPicker = new a_2(EcardsActivity.this);
                colorPicker.setTitle("Pick color");
                colorPicker.a(new b_2() {
                    @Override
                    public void a(View view, int color) {
                        nameColorText.setTextColor(color);
                        nameText.setTextColor(color);
                    }
                });
                colorPicker.show();
            }
        });

        messageColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final a_2 colorPicker = new a_2(EcardsActivity.this);
                colorPicker.setTitle("Pick color");
                colorPicker.a(new b_2() {
                    @Override
                    public void a(View view, int color) {
                        messageColorText.setTextColor(color);
                        messageText.setTextColor(color);
                    }
                });
                colorPicker.show();
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtils.trackEvent("Ecard Create", "Click", cardName);

                // Removes the white highlight that dragView sets on a touched text, so it does not
                // appear in the saved image.
                nameText.setBackgroundColor(0);
                messageText.setBackgroundColor(0);


                // The returned path is used both for the preview in the dialog and for sharing.
                final String imagePath = AppUtils.saveViewAsImage(cardContainer);
                final File imgFile = new File(imagePath);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(EcardsActivity.this);
                View shareView = getLayoutInflater().inflate(R.layout.alert_share_image, null);
                ImageView shareButton = (ImageView) shareView.findViewById(R.id.share);

                // The preview is only filled when a file exists at that path; the dialog and its
                // share button are shown either way.
                if (imgFile.exists()) {

                    ImageView alertImage = (ImageView) shareView.findViewById(R.id.image);
                    alertImage.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));

                }
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.shareImage(EcardsActivity.this, "Share to: ", imagePath);
                    }
                });

                alertBuilder.setView(shareView)
                        .setNegativeButton("Cancel", null)
                        .show();

            }
        });

    }

    /**
     * Reads the profile JSON stored under "fbdata" and fills the name fields and the photo from
     * it. It expects picture.data.url plus first_name and last_name; optString gives "" for a
     * missing name field, so a missing last name leaves the first name followed by a space. Any
     * failure, including a missing picture or data object, is printed, leaving photoUrl empty and
     * the name fields as they were.
     */
    private void loadFacebookProfile()
    {
        try {
            PreferenceStore prefs = new PreferenceStore(EcardsActivity.this);
            String data = prefs.getString("fbdata");
            JSONObject profile = new JSONObject(data);
            photoUrl = profile.getJSONObject("picture").optJSONObject("data").optString("url");
            String name = profile.optString("first_name") + " " + profile.optString("last_name");
            // Both the card text and the input are set here, before setupListeners adds the name
            // watcher, so they start out holding the same name.
            nameText.setText(name);
            nameInput.setText(name);
            AppUtils.log("Photo: " + photoUrl);
            if (!photoUrl.isEmpty()) {
                Picasso.with(EcardsActivity.this)
                        .load(photoUrl)
                        .transform(new CircleTransform())
                        .into(profilePic);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    // Moves the touched view with the finger, keeping it vertically inside the card image.
    public void dragView(MotionEvent event, View view) {
        float x, y;
        AppUtils.log("Image height =" + imageHeight);

        if (imageHeight == 0) {
            prepareLayout();
        }

        // DOWN highlights the view with an opaque white background and UP makes it transparent
        // again.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundColor(Color.parseColor("#ffffffff"));
                break;

            case MotionEvent.ACTION_MOVE:
                // Centers the view on the finger: raw screen coordinates minus half the view's
                // size, with a further 72 dp taken off Y.
                x = event.getRawX() - (view.getWidth() / 2f);
                y = event.getRawY() - (view.getHeight() / 2f) - AppUtils.dpToPx(72, this);

                view.setX(x);
                // The photo is kept between 0 and imageHeight minus its own height; with
                // imageHeight 810 and a 150-pixel photo, Y is clamped to 0 through 660. While
                // imageHeight is still 0 that upper limit is negative, and any drag sets Y to it.
                if (view instanceof ImageView) {
                    if (y > imageHeight - view
                            .getHeight()) {
                        view.setY(imageHeight - view
                                .getHeight());
                    } else if (y < AppUtils
                            .dpToPx(0, this)) {
                        view.setY(AppUtils
                                .dpToPx(0, this));
                    } else {
                        view.setY(y);
                    }
                } else {
                    if (y > imageHeight - 72) {
                        view.setY(imageHeight - 72);
                    } else if (y < AppUtils
                            .dpToPx(0, this)) {
                        view.setY(AppUtils
                                .dpToPx(0, this));
                    } else {
                        view.setY(y);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // A back press first collapses an expanded bottom sheet. The activity is left only when
        // the sheet is not expanded or has not been created yet.
        if (bottomSheet != null)
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        else
            super.onBackPressed();
        else
            super.onBackPressed();
    }

    /**
     * Shows only the controls for the chosen editing target: shape and size for the photo, color
     * and size for the name, and color and size for the message. The view must be a RadioButton or
     * the cast throws. The photo and name cases act only when the button is checked, while the
     * message case acts regardless.
     */
    public void onClick(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.rd_photo:
                if (checked) {
                    messageColorLayout.setVisibility(View.GONE);
                    photoShapeLayout.setVisibility(View.VISIBLE);
                    imageSizeLayout.setVisibility(View.VISIBLE);
                    nameColorLayout.setVisibility(View.GONE);
                    nameSizeLayout.setVisibility(View.GONE);
                    messageSizeLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.rd_name:
                if (checked) {
                    messageColorLayout.setVisibility(View.GONE);
                    photoShapeLayout.setVisibility(View.GONE);
                    imageSizeLayout.setVisibility(View.GONE);
                    nameColorLayout.setVisibility(View.VISIBLE);
                    nameSizeLayout.setVisibility(View.VISIBLE);
                    messageSizeLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.rd_message:
                messageColorLayout.setVisibility(View.VISIBLE);
                photoShapeLayout.setVisibility(View.GONE);
                imageSizeLayout.setVisibility(View.GONE);
                nameColorLayout.setVisibility(View.GONE);
                nameSizeLayout.setVisibility(View.GONE);
                messageSizeLayout.setVisibility(View.VISIBLE);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecards);
        // Keeps the keyboard hidden when the screen opens, even though it starts with editable
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The extras are read before setupViews, which uses imageUrl and cardName.
        // loadFacebookProfile needs the views that setupViews binds, and setupListeners comes
        // after it, so the text watchers are added once the fields are already filled.
        cardName = getIntent().getStringExtra("name");
        imageUrl = getIntent().getStringExtra("image");
        setTitle(cardName);
        setupViews();
        loadFacebookProfile();
        setupListeners();
        prepareLayout();
        // Passing the photo radio button to the handler sets which control groups show at start;
        // the groups change only if that button is checked at this point.
        onClick(findViewById(R.id.rd_photo));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home closes the screen, and every item, handled or not, is reported as consumed.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }


}

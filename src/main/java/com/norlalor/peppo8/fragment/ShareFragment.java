/*
 * Displays a colored artwork and saves it as a PNG in a public Pictures subfolder, then opens a
 * share chooser if one was asked for. onCreate reads the collection and mode flags from the
 * activity's intent extras, onCreateView inflates the binding, and onActivityCreated wires the
 * buttons, loads the preview and may offer a rating dialog. Save and share both go through a
 * storage-permission check; when it fails, onRequestPermissionsResult restarts the save once
 * access is granted. SaveImageTask draws the image on a pool thread, and its result step dismisses
 * the progress dialog and reads shareRequested to decide whether to share. The fields saveTask,
 * progressDialog and shareRequested are shared across these steps and reset as each run ends.
 */
package com.norlalor.peppo8.fragment;

import databinding.ShareBinding;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;

import com.norlalor.peppo8.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import dialogs.RateDialog;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import base.BaseFragment;
import prefs.AppLaunchStats;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import data.ArtworkFileStore;
import data.ColoringCollection;
import data.GalleryArtworkStore;

public class ShareFragment extends BaseFragment {
    /**
     * Read from EXTRA_IS_EMPTY; only used to pick the message shown when a save returns no file.
     */
    private boolean isEmpty;
    private CompositeDisposable disposables = new CompositeDisposable();
    private ShareBinding binding;
    private ProgressDialog progressDialog;
    private ColoringCollection collection;
    /**
     * Chooses GalleryArtworkStore over ArtworkFileStore for rendering and preview lookup; it is
     * also copied into each SaveImageTask.
     */
    private boolean startedGallery;
    /**
     * When true, onActivityCreated never offers the rating dialog.
     */
    private boolean startedOnlyShare;
    /**
     * Only the latest task is kept; any earlier one still running is cancelled before a new one
     * starts.
     */
    private SaveImageTask saveTask;
    private AppLaunchStats rateHelper;
    /**
     * Guards against offering the rating dialog twice while this retained instance lives.
     */
    private boolean rateDialogShown;

    /**
     * Set by the share button, then read in onPostExecute; every path through onPostExecute leaves
     * it false again, as does a failed permission round.
     */
    boolean shareRequested =false;
    /**
     * Returns the ColorMe folder under the public Pictures directory, or null when storage is not
     * mounted, the folder cannot be made, or the lookup throws.
     */
    public static File getAlbumDirectory() {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            File albumPath = null;
            try {
                albumPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ColorMe");

                try {
                    // mkdirs returns false both on failure and when the folder already exists, so
                    // exists() tells the two apart and only a real failure yields null.
                    if (!albumPath.mkdirs() && !albumPath.exists()) {
                        albumPath = null;
                        Log.i("test",
                                "ImagePicker.getAlbumDirectory(): failed to create album directory");
                    }
                } catch (Exception e) {
                    Log.i("test",
                            "ImagePicker.getAlbumDirectory(): external storage is not mounted");
                }
            } catch (Exception e) {
                return null;
            }
            return albumPath;
        } else {
            Log.i("test",
                    "ImagePicker.getAlbumDirectory(): external storage is not mounted");
            return null;
        }
    }

    File imageFile;

    /**
     * Requests only the permissions still missing, so with read granted and write not, the dialog
     * asks for write alone; with both held, nothing is requested.
     */
    public static void requestStoragePermissions(Activity activity,
                                                 final int requestCode) {
        List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // the rationale results are not used
        ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissions.size()>0) ActivityCompat.requestPermissions(activity,
                    permissions.toArray(new String[permissions.size()]), requestCode);

    }

    /**
     * True only when both read and write storage access are granted; one missing permission is
     * enough to return false.
     */
    public static boolean hasStoragePermissions(Context activity) {
        List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return permissions.size() <= 0;
    }

    private void setupCloseButton() {
        binding.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });
    }

    /**
     * Both branches show the line-art drawable named after the collection and set imageFile to
     * filesDir/images/<name>. The preview loads only when that file exists. The file name and the
     * store that gives the timestamp depend on startedGallery.
     */
    private void showSavedImage() {
        if (!startedGallery) {
            binding.artworkImage.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    getResources().getIdentifier(ArtworkFileStore.getDrawableName(collection),
                            "drawable", getContext().getPackageName())));

            String fileName = ArtworkFileStore.getFileName(collection);
            File path = new File(getContext().getFilesDir(), "images");
            Log.e("path",""+path);
            // Creates the images folder on first use, so later lookups of files inside it do not
            // fail on a missing parent.
            if(!path.exists())path.mkdirs();
            File file=new File(path, fileName);
            Log.e("mypath",""+file);
            imageFile =file;
            if (imageFile.exists()) {
                Glide.with(getContext())
                        .load(imageFile)
                        .signature(new ObjectKey(fileName
                                + ArtworkFileStore.findSaved(getContext(), collection).getTimestamp()))
                        .centerCrop()
                        .into(binding.previewImage);
            }
        } else {
            binding.artworkImage.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    getResources().getIdentifier(ArtworkFileStore.getDrawableName(collection),
                            "drawable", getContext().getPackageName())));

            String fileName = GalleryArtworkStore.getFileName(collection);
            File path = new File(getContext().getFilesDir(), "images");
            if(!path.exists())path.mkdirs();
            Log.e("path2",""+path);
            File file=new File(path, fileName);
            Log.e("file",""+file);
            imageFile = file;
            if (imageFile.exists()) {
                Glide.with(getContext())
                        .load(imageFile)
                        .signature(new ObjectKey(fileName
                                + collection.getTimestamp()))
                        .centerCrop()
                        .into(binding.previewImage);
            }
        }
    }

    /**
     * Save and share run the same sequence, except share first sets shareRequested. If permission
     * is missing, the flag stays set, so a later grant in onRequestPermissionsResult still ends in
     * the chooser.
     */
    private void setupButtons() {
        binding.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasStoragePermissions(getActivity())) {
                    // 73 is the code onRequestPermissionsResult matches before it restarts the
                    // save.
                    requestStoragePermissions(getActivity(),
                            73);
                    return;
                }
                // The dialog opened here is closed in onPostExecute of whichever task finishes.
                showProgress();

                // A cancelled AsyncTask skips onPostExecute, so only the new task below reports
                // back and handles the open progress dialog.
                if (saveTask != null && !saveTask.isCancelled()) {
                    try {
                        saveTask.cancel(true);
                    } catch (Exception e) {
                        Log.e("error",e.toString());
                    }
                }

                saveTask = new SaveImageTask(getContext(),collection,startedGallery);
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "whatsupp");
            }
        });

        binding.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareRequested=true;
                if (!hasStoragePermissions(getActivity())) {
                    requestStoragePermissions(getActivity(),
                            73);
                    return;
                }

                showProgress();

                if (saveTask != null && !saveTask.isCancelled()) {
                    try {
                        saveTask.cancel(true);
                    } catch (Exception e) {
                        Log.e("error",e.toString());
                    }
                }
                saveTask = new SaveImageTask(getContext(),collection,startedGallery);
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "whatsupp");
            }
        });
    }

    /**
     * Marks the dialog as shown before displaying it. Rating records the app as rated before
     * trying the store link, so the prompt is not offered again even if no app can open that link;
     * that failure is only logged.
     */
    private void showRateDialog() {
        rateDialogShown = true;
        RateDialog rateDialog = RateDialog.newInstance();
        rateDialog.setListener(new RateDialog.Listener() {
            @Override
            public void onRate() {
                rateHelper.setRated(true);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                    startActivity(intent);
                }catch (Exception e){
                    Log.e("error",e.toString());
                }
            }

            @Override
            public void onCancel() {

            }
        });
        rateDialog.show(getFragmentManager().beginTransaction(), "dialog_rate");
    }


    /**
     * Clearing the reference lets showProgress create a fresh dialog next time.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * The order matters: the buttons and preview need the binding from onCreateView and the
     * collection from onCreate. The rating dialog appears only on launch counts of exactly 5, 9,
     * 14, 19, 24 or 30, so a count of 9 shows it while 10 does not.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupCloseButton();
        setupButtons();
        showSavedImage();

        if (!startedOnlyShare) {
            if (!rateDialogShown && !rateHelper.isRated() &&
                    (rateHelper.getLaunchCount() == 5 || rateHelper.getLaunchCount() == 9
                            || rateHelper.getLaunchCount() == 14 || rateHelper.getLaunchCount() == 19
                            || rateHelper.getLaunchCount() == 24 || rateHelper.getLaunchCount() == 30)) {
                showRateDialog();
            }
        }
    }

    public void finishActivity() {
        getActivity().finish();
    }

    /**
     * setRetainInstance keeps this instance across configuration changes, so onCreate does not run
     * again then. The running task, the flags and rateDialogShown therefore survive rotation, and
     * the rating dialog is not offered a second time.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (getActivity() != null && getActivity().getIntent() != null &&
                getActivity().getIntent().getExtras() != null) {
            // When the intent has no extras, collection stays null and the boolean flags keep
            // their false defaults.
            collection = (ColoringCollection) getActivity().getIntent().getExtras().getSerializable("EXTRA_COLLECTION_OBJECT");
            startedGallery = getActivity().getIntent().getExtras().getBoolean("EXTRA_STARTED_GALLERY", false);
            startedOnlyShare = getActivity().getIntent().getExtras().getBoolean("EXTRA_STARTED_ONLY_SHARE");
            isEmpty = getActivity().getIntent().getExtras().getBoolean("EXTRA_IS_EMPTY");
        }
        rateHelper = new AppLaunchStats(getContext());
        rateDialogShown = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ShareBinding.inflate(inflater, DataBindingUtil.getDefaultComponent());
        return binding.getRoot();
    }

    /**
     * Cancelling the task keeps it from reaching onPostExecute after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (disposables != null) {
            disposables.dispose();
        }

        if (saveTask != null && !saveTask.isCancelled()) {
            try {
                saveTask.cancel(true);
            } catch (Exception e) {
                Log.e("error",e.toString());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Other request codes go to the default handling, so only the storage request started by
        // the buttons restarts a save.
        if (requestCode != 73) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Pairs each requested permission with its result. A save starts only when this round
        // granted all it requested (one or both) and both are now held. An empty grantResults
        // array, as when the dialog is interrupted, starts nothing.
        HashMap<String, Integer> permissionResults = new HashMap<>();

        for (int i = 0; i < permissions.length; i++) {
            permissionResults.put(permissions[i], grantResults[i]);
        }

        if (!permissionResults.isEmpty() &&
                !permissionResults.containsValue(PackageManager.PERMISSION_DENIED) &&
                hasStoragePermissions(getActivity())) {

            // With permission granted but storage unmounted, a toast replaces the save, and
            // shareRequested keeps its current value.
            if (isExternalStorageMounted()) {
                showProgress();

                if (saveTask != null && !saveTask.isCancelled()) {
                    try {
                        saveTask.cancel(true);
                    } catch (Exception e) {
                        Log.e("error",e.toString());
                    }
                }
                // The task started here serves both save and share; a pending share still opens
                // the chooser because shareRequested was set by the share button.
                saveTask = new SaveImageTask(getContext(),collection,startedGallery);
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "gallery");
            } else {
                Toast.makeText(getContext(), getString(R.string.gallery_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
            // Nothing is saved, so a share asked for before the request ends here too.
            shareRequested = false;
        }
    }

    /**
     * Creating the dialog only when none exists keeps repeated taps from stacking dialogs; it is
     * indeterminate and cannot be cancelled by the user.
     */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), null,
                    getResources().getString(R.string.dialog_loading).toUpperCase(), true, false);
        }
    }

    /**
     * As an inner class, the task reads the fragment's shareRequested and isEmpty and calls its
     * dialog and activity methods. The collection and gallery flag are copied when the task is
     * built, so each task keeps the values it started with.
     */
    public class SaveImageTask extends AsyncTask<String, Void, File> {
        private ColoringCollection collection;
        private boolean startedGallery;
        private Context context;
        public SaveImageTask(Context context,ColoringCollection collection,boolean startedGallery) {
            this.context=context;
            this.collection = collection;
            this.startedGallery=startedGallery;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Renders the colored artwork, lays the line-art drawable of the same name over it, and
         * writes the result as a PNG. It returns the written file, or null if any step of the
         * write fails.
         */
        @Override
        public File doInBackground(String... params) {

            Bitmap createdBitmap;
            if (!startedGallery) {
                createdBitmap = ArtworkFileStore.renderArtwork(context,collection);
            } else {
                createdBitmap = GalleryArtworkStore.renderArtwork(context,collection);
            }

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // inScaled lets the decoder apply density scaling; the createScaledBitmap call below
            // sets the final size either way.
            opt.inScaled = true;
            Bitmap overlayBitmap;

            Log.e("bitmaph",""+createdBitmap.getHeight());
            Log.e("bitmapw",""+createdBitmap.getWidth());

            Log.e("name",""+ ArtworkFileStore.getDrawableName(collection));
            String imageName = ArtworkFileStore.getDrawableName(collection);
            int resID = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            overlayBitmap = BitmapFactory.decodeResource(context.getResources(), resID, opt);

            // The output takes the rendered artwork's size, for example 1000x1000, and the overlay
            // is stretched to match it whatever its decoded size.
            Bitmap canvasBitmap = Bitmap.createBitmap(createdBitmap.getWidth(), createdBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Log.e("overlayBitmaph",""+overlayBitmap.getHeight());
            Log.e("overlayBitmapw",""+overlayBitmap.getWidth());

            Log.e("canvasBitmaph",""+canvasBitmap.getHeight());
            Log.e("canvasBitmapw",""+canvasBitmap.getWidth());


            Bitmap scaledOverlay=Bitmap.createScaledBitmap(overlayBitmap, createdBitmap.getWidth(), createdBitmap.getHeight(), true);


            // Filling with white first makes transparent pixels in either layer come out white in
            // the PNG. The overlay is drawn last so its lines sit on top of the colors.
            canvasBitmap.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(canvasBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(createdBitmap, 0, 0, paint);
            canvas.drawBitmap(scaledOverlay, 0, 0, paint);

            File imagePath=null;
            try {
                File albumDir = getAlbumDirectory();
                // Names are built from the current time to the second, so two saves within the
                // same second target the same file name.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

                String filename = dateFormat.format(new Date());
                filename += ".png";
                File file = new File(albumDir, filename);
                try {
                    file.createNewFile();
                    // try-with-resources closes the stream before the media scan is requested, so
                    // the scanner reads a complete file.
                    try (FileOutputStream ostream = new FileOutputStream(file)) {
                        canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                    }


                    // Asks the media scanner to index the new file so gallery apps can list it;
                    // imagePath is set only after the write and this broadcast both succeed.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(file));
                    context.sendBroadcast(mediaScanIntent);
                    imagePath=file;
                }catch (Exception e2){
                    Log.e("Error",e2.toString());
                }
            }catch (Exception e){
                Log.e("error",e.toString());
            }


            // Frees the pixel memory of the full-size bitmaps after the PNG is written; a recycle
            // error is logged and does not affect the returned file.
            try{
                if(!canvasBitmap.isRecycled())canvasBitmap.recycle();
                if(!createdBitmap.isRecycled())createdBitmap.recycle();
                if(!overlayBitmap.isRecycled())overlayBitmap.recycle();
            }catch (Exception e){
                Log.e("error",e.toString());
            }
            return imagePath;
        }


        /**
         * On success, a toast appears, and a chooser opens when shareRequested is set, using a
         * FileProvider URI with the package name plus ".fileprovider" and a read grant. With no
         * file and isEmpty set, a dedicated message is shown instead. Every branch leaves
         * shareRequested false.
         */
        @Override
        public void onPostExecute(final File file) {
            super.onPostExecute(file);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    if (file != null) {
                        Toast.makeText(context, context.getString(R.string.gallery_success), Toast.LENGTH_LONG).show();
                        // Without a pending share the flag is already false, so returning here
                        // skips nothing.
                        if(!shareRequested)return;

                        Uri uri = FileProvider.
                                getUriForFile(getActivity(),
                                        getActivity().getPackageName()+".fileprovider",file);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setType("image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, "Share image File"));

                    } else {
                        if(isEmpty){
                            shareRequested=false;
                            Toast.makeText(context, context.getString(R.string.share_is_empty), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // Reached after the chooser opens or after a failed save of non-empty artwork;
                    // either way the request is finished.
                    shareRequested=false;


                }
            });
        }
    }
}

/*
 * Shows a swipeable full-screen photo viewer. The intent extra "type" picks the source of the
 * photos: 1 or 2 is a single "url", 3 is a list of UserPhoto parcelables, and any other value is a
 * list of Attach parcelables. onCreate turns each source into OriginalPhoto entries (url plus
 * flag) in photos, and PhotoPagerAdapter inflates one page per entry. A tap on a page closes the
 * viewer. Flagged pages offer delete through a local broadcast. In type 3, save downloads the
 * image and starts a system crop. onActivityResult then stores the cropped file and uploadAvatar
 * posts it, with cropOutputUri and avatarFilePath carrying state between these steps.
 */
package com.zalnera.waiyutu.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.adapter.BasePagerAdapter;
import com.zalnera.waiyutu.model.Attach;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.OriginalPhoto;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.UserPhoto;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.FileUtils;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.views.MutipleTouchViewPager;
import com.zalnera.waiyutu.views.photoview.PhotoView;
import com.zalnera.waiyutu.views.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The hosting activity also receives the crop results and sends the upload. Several view fields
 * are written by the adapter as each page is built.
 */
public class OriginalPhotoActivity extends AppCompatActivity
{

    private MutipleTouchViewPager viewPager;
    /**
     * Filled only for types 1 and 2, from the "url" extra; other types leave it empty.
     */
    private String url = "";
    
    private PhotoPagerAdapter adapter;
    
    private List<OriginalPhoto> photos = new ArrayList<>();
    
    /**
     * Replaced in type 3 by the parcelable list from the intent; otherwise stays empty.
     */
    private List<UserPhoto> userPhotos = new ArrayList<>();
    
    /**
     * deleteButton, saveButton and the other view fields below are reassigned in every
     * instantiateItem call, so they point at the views of the most recently built page. Per-page
     * data travels in each view's tag and listener, not in these fields.
     */
    private TextView deleteButton;
    private TextView saveButton;
    
    /**
     * 1 or 2 means a single url, 3 means user photos, and anything else (including the default 0)
     * means attachments. Type also decides whether the back area, indicator, save button and
     * long-press menu are used.
     */
    private int type;
    
    private LinearLayout backArea;

    private ImageView loadingIcon;

    /**
     * currentAttach, currentUserPhoto and currentPhoto are loop scratch variables for onCreate;
     * after it runs, currentPhoto holds the last entry built.
     */
    private Attach currentAttach;
    private UserPhoto currentUserPhoto;
    private OriginalPhoto currentPhoto;
    
    /**
     * Set only on the attachments path; every entry, even a null one, yields a page so indexes
     * stay aligned with the sender's list.
     */
    private List<Attach> attachments;

    private TextView pageIndicator;
    private PhotoView photoView;

    /**
     * Selects the Android 7.0+ route for crop input and output: FileProvider content URIs and
     * reading the crop result from a URI. Older versions use file URIs and a returned bitmap.
     */
    private static final boolean isNougatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    /**
     * Request code for the crop started by startAvatarCrop (Android 7.0 and later path).
     */
    private static final int CROP_IMAGE_COMPLETE = 2;
    /**
     * Request code for the crop started by startCropFromUri (pre-7.0 path). Its result is read
     * back from cropOutputUri.
     */
    private static final int CUSTOM_CROP_IMAGE_COMPLETE = 4;

    /**
     * Written by onActivityResult after a crop and read by uploadAvatar; an empty value makes
     * uploadAvatar send nothing.
     */
    private String avatarFilePath = "";
    /**
     * Local path of the downloaded copy made by the save button. It is passed to the cropper and
     * deleted once the server accepts the upload.
     */
    private String downloadedPath;


    /**
     * Set to a fixed name just before each save, so every save uses the same temp file name.
     */
    private String tempFileName = "";

    /**
     * Set by both crop launchers before the crop starts. onActivityResult reads the cropped image
     * from it when the result carries no usable URI.
     */
    private Uri cropOutputUri;
    
    /**
     * Page to open first. For types 1 and 2 it is 0; for lists it comes from the "position" extra,
     * or -1 if that extra is absent.
     */
    private int position;
    
    /**
     * Copied onto every attachment photo as its flag; types 1 and 2 force 0, so their page never
     * shows delete.
     */
    private int flags;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_original_photo);

        // Missing extra gives 0, which falls through to the attachments branch.
        type = getIntent().getIntExtra("type", 0);
        
        // Single-image mode: one page, flag 0, so neither delete nor save appears.
        if (type == 1 || type == 2)
        {
            url = getIntent().getStringExtra("url");
            position = 0;
            flags = 0;
            currentPhoto = new OriginalPhoto();
            currentPhoto.flag = flags;
            currentPhoto.url = url;
            photos.add(currentPhoto);
        }
        else
        if (type == 3)
        {
            // The received list replaces the empty initial list; its order sets the page order and
            // the positions sent back on delete.
            userPhotos = getIntent().getParcelableArrayListExtra("content");
            position = getIntent().getIntExtra("position", -1);
            for (int i = 0; i < userPhotos.size(); i++)
            {
                currentUserPhoto = userPhotos.get(i);
                currentPhoto = new OriginalPhoto();
                // A photo is deletable and savable (flag 1) only when its uid equals
                // AppConfig2.userId.
                if (!AppUtils.isEmpty(currentUserPhoto.uid) && currentUserPhoto.uid.equals(AppConfig2.userId))
                {
                    currentPhoto.flag = 1;
                }
                else
                {
                    currentPhoto.flag = 0;
                }

                // When neither photo nor thumb is set, url stays unset and the page later skips
                // image loading, leaving an empty page.
                if (currentUserPhoto != null)
                {
                    // The full photo is preferred; thumb is used only when photo is empty, e.g.
                    // photo="" and thumb="t.jpg" gives url "t.jpg".
                    if (!AppUtils.isEmpty(currentUserPhoto.photo))
                    {
                        currentPhoto.url = currentUserPhoto.photo;
                    }
                    else if (!AppUtils.isEmpty(currentUserPhoto.thumb))
                    {
                        currentPhoto.url = currentUserPhoto.thumb;
                    }
                }

                photos.add(currentPhoto);
            }
        }
        else
        {
            attachments = getIntent().getParcelableArrayListExtra("content");
            position = getIntent().getIntExtra("position", -1);
            flags = getIntent().getIntExtra("flags", 0);

            for (int i = 0; i < attachments.size(); i++)
            {
                currentAttach = attachments.get(i);
                currentPhoto = new OriginalPhoto();
                currentPhoto.flag = flags;

                if (currentAttach != null)
                {
                    if (currentAttach.attach != null)
                    {
                        // Absolute addresses are kept. A relative value such as "a/b.jpg" becomes
                        // AppConfig2.fileUriPrefix followed by "a/b.jpg".
                        if (currentAttach.attach.startsWith("http"))
                        {
                            currentPhoto.url = currentAttach.attach;
                        }
                        else
                        {
                            currentPhoto.url = AppConfig2.fileUriPrefix + currentAttach.attach;
                        }

                    }
                }

                // Added even when the attachment or its attach is null, so page index always
                // equals the index in the incoming list.
                photos.add(currentPhoto);
            }
        }
        
        viewPager = (MutipleTouchViewPager) findViewById(R.id.viewpager);
        // Must come after the photos list is filled, because the adapter inflates its pages from
        // photos.size() in its constructor.
        adapter = new PhotoPagerAdapter(this);
        viewPager.setAdapter(adapter);
        
        
        viewPager.setCurrentItem(position);
    }
    
    /**
     * Serves views inflated up front, one per photo, and is itself the tap, long-click and click
     * listener for every page. Pages are reused across destroy and instantiate rather than
     * re-inflated.
     */
    private class PhotoPagerAdapter extends BasePagerAdapter
            implements PhotoViewAttacher.OnPhotoTapListener, View.OnLongClickListener, View.OnClickListener
    {

        /**
         * Same order and length as photos at construction time; getCount uses this list, so later
         * changes to photos do not add pages.
         */
        private List<View> pageViews = new ArrayList<>();
        
        private Context context;
        
        private LayoutInflater inflater;
        
        private View pageView;
        
        private Dialog loadingDialog;


        private RotateAnimation rotateAnimation = null;
        
        private PhotoPagerAdapter(Context context)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            
            pageViews.clear();
            
            if (photos != null && photos.size() > 0)
            {
                for (int i = 0; i < photos.size(); i++)
                {
                    // Inflated without a parent; the view is attached to the pager only when
                    // instantiateItem adds it.
                    pageView = this.inflater.inflate(R.layout.fragment_slide_photo, null);
                    pageViews.add(pageView);
                }
            }

            // Builds the modal spinner shown while the long-press save runs. Outside touches do
            // not cancel it, so it stays up until the load callback dismisses it.
            if (loadingDialog == null)
            {
                loadingDialog = new Dialog(this.context, R.style.cd_mask_style);
                LinearLayout layout = new LinearLayout(this.context);
                layout.setBackgroundColor(this.context.getResources().getColor(android.R.color.transparent));
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.cd_anima_progress_layout, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.cd_iv_rotate);
                layout.addView(view);
                loadingDialog.setContentView(layout);
                loadingDialog.setCanceledOnTouchOutside(false);
            }
        }
        
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position)
        {
            if (pageViews == null)
            {
                return null;
            }
            
            View view = pageViews.get(position);
            
            // Hidden until the image finishes loading, so a failed or empty url never shows a
            // stale or partial picture.
            photoView = (PhotoView) view.findViewById(R.id.photoView);
            photoView.setVisibility(View.GONE);
            
            deleteButton = (TextView) view.findViewById(R.id.delete);
            loadingIcon = (ImageView) view.findViewById(R.id.loading);
            saveButton = (TextView) view.findViewById(R.id.save);
            backArea = (LinearLayout) view.findViewById(R.id.back_area);
            pageIndicator = (TextView) view.findViewById(R.id.page_indicator);

            // One full counter-clockwise turn (0 to -360 degrees) about the icon's centre every
            // 3500 ms, linear and repeating forever.
            rotateAnimation = new RotateAnimation(
                    0, -360f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                    0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(3500);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setRepeatCount(Animation.INFINITE);

            // setAnimation only attaches the animation; cancel followed by startNow restarts it
            // from its first frame each time the page is built.
            loadingIcon.setAnimation(rotateAnimation);
            rotateAnimation.cancel();
            rotateAnimation.startNow();


            OriginalPhoto photo = photos.get(position);
            
            // Only user-photo mode gets the back area, the page indicator and the save button;
            // other modes hide the first two, and type 1 relies on long-press instead.
            if (type == 3)
            {
                backArea.setVisibility(View.VISIBLE);
                backArea.setOnClickListener(this);
    
                pageIndicator.setVisibility(View.VISIBLE);
                // Indicator is one-based: page index 2 of 5 pages shows "3 / 5".
                pageIndicator.setText((position+ 1) + " / " + getCount());
                
                // Save appears only for the user's own photos. The photo is stored in the tag
                // because onClick is shared by all pages and reads its target from the clicked
                // view.
                if (photo.flag == 1)
                {
                    saveButton.setVisibility(View.VISIBLE);
                    saveButton.setOnClickListener(this);
                    saveButton.setTag(photo);
                }
                else
                {
                    saveButton.setVisibility(View.GONE);
                    saveButton.setOnClickListener(null);
                    saveButton.setTag(null);
                }
            }
            else
            {
                pageIndicator.setVisibility(View.GONE);
                pageIndicator.setText("");
                backArea.setVisibility(View.GONE);
                backArea.setOnClickListener(null);
            }
            
            
            // Pages with no url never start a load, so their photoView stays hidden.
            if (!AppUtils.isEmpty(photo.url))
            {
                RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                photoView.setLayoutParams(linearParams);
                
                // Only completion is handled: the view becomes visible. On failure or cancel it
                // stays hidden while the loading icon keeps spinning.
                ImageLoader.getInstance().displayImage(photo.url, photoView, new ImageLoadingListener()
                {
                    @Override
                    public void onLoadingStarted(String imageUri, View view)
                    {

                    }
    
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {
    
                    }
    
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
    
                    @Override
                    public void onLoadingCancelled(String imageUri, View view)
                    {
    
                    }
                });
            }
            
            photoView.setOnPhotoTapListener(this);
            
            // Long-press save-to-album is offered only in type 1.
            if (type == 1)
            {
                photoView.setOnLongClickListener(this);
            }
            else
            {
                photoView.setOnLongClickListener(null);
            }
    
            // onLongClick reads this tag to know which photo to save.
            photoView.setTag(position);

            // Delete appears for flag 1. Each page gets its own listener holding its index,
            // because the click must report that page's position, not the last one built.
            if (photo.flag == 1)
            {
                deleteButton.setVisibility(View.VISIBLE);
                deleteListener = new DeleteClickListener(position);
                deleteButton.setOnClickListener(deleteListener);
                deleteButton.setTag(photo);
            }
            else
            {
                deleteButton.setVisibility(View.GONE);
                deleteButton.setOnClickListener(null);
            }

            // The same pre-inflated view is added each time the page comes into range; destroyItem
            // removes it but keeps it in pageViews for reuse.
            ViewPager page = (ViewPager) container;
            page.addView(view);
            
            // Returns the view itself as the key, which is what isViewFromObject compares by
            // identity.
            return pageViews.get(position);
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Only detaches the view; it stays in pageViews, so instantiateItem can add it again
            // later.
            if (pageViews.get(position) != null)
            {
                container.removeView(pageViews.get(position));
            }
        }

        @Override
        public int getCount()
        {
            // Count is fixed when the adapter is built.
            return pageViews == null ? 0 : pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return object == view;
        }

        @Override
        public void onPhotoTap(View view, float x, float y)
        {
            // A tap anywhere on the photo closes the viewer.
            finish();
        }
        
        @Override
        public boolean onLongClick(View v)
        {
            // Index set as the tag in instantiateItem; it selects the url to save.
            final int position = (int) v.getTag();
            
            new CircleDialog.Builder()
                    .setTitle(OriginalPhotoActivity.this.getString(R.string.app_name))
                    .configTitle(new ConfigTitle()
                    {
                        @Override
                        public void onConfig(TitleParams params)
                        {
                            params.textColor = OriginalPhotoActivity.this.getResources().getColor(R.color.gray_dark);
                            params.textSize = AppUtils.spToPx(PhotoPagerAdapter.this.context, 14f);
                        }
                    })
                    .setSubTitle("")
                    .configSubTitle(new ConfigSubTitle()
                    {
                        @Override
                        public void onConfig(SubTitleParams params)
                        {
                            // The empty subtitle, with height 1 and a gray background, acts as a
                            // thin separator under the title.
                            params.height = 1;
                            params.backgroundColor = OriginalPhotoActivity.this.getResources().getColor(R.color.gray_25);
                        }
                    })
                    .setItems(new String[]{"保存到相册簿"}, new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int p, long id)
                        {
                            // The list has one entry, so index 0 is the only choice and starts the
                            // save.
                            if ((int) id == 0)
                            {
                                // The spinner covers the screen until the load callback dismisses
                                // it.
                                loadingDialog.show();
                                
                                // Loads the image again through ImageLoader by url rather than
                                // reading the bitmap shown on screen.
                                ImageLoader.getInstance().loadImage(photos.get(position).url, new SimpleImageLoadingListener()
                                {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage)
                                    {
                                        super.onLoadingComplete(imageUri, view, loadedImage);
                                        // File name is the url's last path segment:
                                        // ".../pics/abc.jpg" gives "abc.jpg". With no "/",
                                        // lastIndexOf gives -1, so the whole url is used.
                                        final String imageFileName = photos.get(position).url
                                                .substring(photos.get(position).url.lastIndexOf("/")+1);
                                        try
                                        {
                                            AppUtils.saveBitmapToAlbum(loadedImage, imageFileName, context);
                                            // Dismissed before the confirmation, which is posted
                                            // 600 ms later on the thread that created the Handler.
                                            loadingDialog.dismiss();
                                            
                                            new Handler().postDelayed(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    AppUtils.showSneaker(OriginalPhotoActivity.this, "已保存到相册", R.color.complete_reading_color);
                                                }
                                            }, 600);
                                        }
                                        catch (Exception e)
                                        {
                                            // Any failure while saving dismisses the spinner and
                                            // shows the failure message immediately.
                                            e.printStackTrace();
                                            loadingDialog.dismiss();
                                            AppUtils.showSneaker(OriginalPhotoActivity.this, "保存失败", R.color.alert);
                                        }
                                    }
                                });
                            }
                        }
                    })
                    .configItems(new ConfigItems()
                    {
                        @Override
                        public void onConfig(ItemsParams params)
                        {
                            params.textColor = OriginalPhotoActivity.this.getResources().getColor(R.color.complete_reading_color);
                            params.textSize = AppUtils.spToPx(PhotoPagerAdapter.this.context, 18f);
                        }
                    })
                    .setNegative(OriginalPhotoActivity.this.getString(R.string.id_button_cancel), null)
                    .configNegative(new ConfigButton()
                    {
                        @Override
                        public void onConfig(ButtonParams params)
                        {
                            params.textColor = OriginalPhotoActivity.this.getResources().getColor(R.color.complete_reading_color);
                            params.textSize = AppUtils.spToPx(PhotoPagerAdapter.this.context, 18f);
                        }
                    })
                    .show(OriginalPhotoActivity.this.getSupportFragmentManager());

            // Returning false reports the long press as not consumed.
            return false;
        }

        /**
         * Sends a deletion request to local receivers instead of deleting anything itself. The
         * receiver gets the page index as "position" and must map it back to its own list, which
         * matches because onCreate keeps one page per incoming entry.
         */
        private class DeleteClickListener implements View.OnClickListener
        {
            private int position;

            DeleteClickListener(int position)
            {
                this.position = position;
            }

            @Override
            public void onClick(View v)
            {
                // This listener is set only on the delete view; the id check keeps it inert if it
                // is attached elsewhere.
                if (v.getId() == R.id.delete)
                {
                    OriginalPhoto photo = (OriginalPhoto) v.getTag();
                    if (photo != null)
                    {
                        // Re-checks the flag from the tag, so a tag without flag 1 sends no
                        // broadcast.
                        if (photo.flag == 1)
                        {
                            // User-photo mode and attachment mode use different actions, so each
                            // list owner can listen only for its own removals.
                            if (type == 3)
                            {
                                Intent deleteIntent = new Intent();
                                deleteIntent.setAction("com.zalnera.waiyutu.DELETE_USER_PHOTO");
                                deleteIntent.putExtra("position", position);

                                LocalBroadcastManager.getInstance(context).sendBroadcast(deleteIntent);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent();
                                deleteIntent.setAction("com.zalnera.waiyutu.DELETE_PHOTO");
                                deleteIntent.putExtra("position", position);

                                LocalBroadcastManager.getInstance(context).sendBroadcast(deleteIntent);
                            }
                            // Closes right after the broadcast, so the viewer never shows a page
                            // for a photo its owner has removed.
                            OriginalPhotoActivity.this.finish();

                        }
                    }
                }
            }
        }
        
        private DeleteClickListener deleteListener;

        /**
         * Shared by every page's back area and save button; the view id picks the action and the
         * tag carries the photo.
         */
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.back_area:
                    OriginalPhotoActivity.this.finish();
                    break;

                // Own-photo save in type 3: downloads the image, writes it to a temp file, then
                // starts a square crop whose result goes on to the avatar upload.
                case R.id.save:
                    OriginalPhoto photo = (OriginalPhoto) v.getTag();
                    if (!AppUtils.isEmpty(photo.url))
                    {
                        ImageLoader.getInstance().loadImage(photo.url, new SimpleImageLoadingListener()
                        {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                            {
                                super.onLoadingComplete(imageUri, view, loadedImage);

                                tempFileName = "download_avatar_tmp.jpg";
                                try
                                {
                                    // downloadedPath is kept so the temp copy can be deleted after
                                    // a successful upload.
                                    downloadedPath = AppUtils.saveBitmap(loadedImage, tempFileName, context);

                                    // From Android 7.0 the file is exposed through the app's
                                    // FileProvider authority. Before that, a file-style URI is
                                    // built from the prefix and the path and passed to
                                    // startCropFromUri.
                                    if (isNougatOrLater)
                                    {
                                        File dir = new File(downloadedPath);
                                        Uri sourceUri = FileProvider.getUriForFile(context,
                                                "com.zalnera.waiyutu.activity.fileprovider", dir);

                                        startAvatarCrop(sourceUri);
                                    } else
                                    {
                                        Uri sourceUri = Uri.parse(AppConfig2.fileUriPrefix + downloadedPath);
                                        startCropFromUri(sourceUri);
                                    }
                                } catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    break;

            }
        }
    }

    /**
     * Starts the system crop for a content URI and writes a 600 by 600 square to a fixed file in
     * the DCIM directory. It grants the cropper read and write access to the URI, and its result
     * arrives under CROP_IMAGE_COMPLETE. A null URI does nothing.
     */
    private void startAvatarCrop(Uri fileUri)
    {
        if (fileUri != null)
        {
            File dir = new File(AppConfig2.dcimDirectory);

            // mkdir creates only the last directory level; the parent must already exist.
            if (!dir.exists())
            {
                dir.mkdir();
            }

            // Remembered in a field so onActivityResult can read the crop from here when the
            // result intent carries no URI.
            cropOutputUri = Uri.fromFile(new File(AppConfig2.dcimDirectory, "my_avatar_temp.jpg"));

            Intent intent = new Intent("com.android.camera.action.CROP");
            // MIME type comes from the content resolver, which knows the type of a FileProvider
            // URI.
            intent.setDataAndType(fileUri, getContentResolver().getType(fileUri));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1); // 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 600); // 输出图片大小
            intent.putExtra("outputY", 600);
            intent.putExtra("noFaceDetection", true); // 去除人脸检测
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(intent, CROP_IMAGE_COMPLETE);
        }
    }

    /**
     * Sends the cropped file as a multipart form POST to the "user_profile_edit" endpoint with the
     * user id and token. enqueue makes the call asynchronous, so the result is handled in the
     * callbacks.
     */
    private void uploadAvatar()
    {
        // Nothing is sent while avatarFilePath is empty, i.e. before any crop result has been
        // saved.
        if (!AppUtils.isEmpty(avatarFilePath))
        {
                    Request.Builder builder = new Request.Builder();
                    MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                    bodyBuilder.setType(MultipartBody.FORM);
                    bodyBuilder.addFormDataPart("user_id", AppConfig2.userId);
                    bodyBuilder.addFormDataPart("access_token", AppConfig2.userToken);
                    File avatarFile = new File(avatarFilePath);
                    // The file is sent under AppConfig2.mediaTypePng, even though the saved crop
                    // names end in ".jpg".
                    RequestBody fileBody = RequestBody.create(AppConfig2.mediaTypePng, avatarFile);
                    bodyBuilder.addFormDataPart("avatar", avatarFile.getName(), fileBody);
                    RequestBody requestBody = bodyBuilder.build();
                    builder.url(ApiUrls.apiUrl("user_profile_edit"));
                    builder.post(requestBody);
                    Request request = builder.build();
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    CallbackWrapper callbackWrapper = new CallbackWrapper(new RequestCallback()
                    {
                        @Override
                        public void onReqSuccess(Object object)
                        {
                            String json = (String) object;
                            if (!AppUtils.isEmpty(json))
                            {
                                JSONResult result = JSONCommonResult.fromJsonString(json);
                                // Code 0 means accepted: the downloaded temp copy is deleted and
                                // the session is restarted so the new avatar is loaded. Code 20000
                                // shows the account-changed message, and any other code is
                                // ignored.
                                if (result.code == 0)
                                {
                                    AppUtils.deletePath(downloadedPath);

                                    User currentUser = User.getCurrentUser();
                                    currentUser.restartSession(OriginalPhotoActivity.this);

                                    new Handler().post(new SessionRestartTask(OriginalPhotoActivity.this));
                                }
                                else if (result.code == 20000)
                                {
                                    AppUtils.showToastById(OriginalPhotoActivity.this, R.string.account_changed);
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(Object object)
                        {
                            // Failures are read and then dropped; the user gets no message.
                            String errorResponse = (String) object;
                            return;
                        }
                    });
                    call.enqueue(callbackWrapper);
        }
    }

    /**
     * Receives the result of either crop launch and turns it into a saved file at avatarFilePath,
     * then uploads it. A cancelled or failed crop returns early, so no upload starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
        {
            return;
        }

        // Result of startAvatarCrop. Before Android 7.0 the cropped bitmap is taken from the
        // "data" extra; from 7.0 it is read from a URI.
        if (requestCode == CROP_IMAGE_COMPLETE)
        {
            if (data != null)
            {
                if (!isNougatOrLater)
                {
                    Bundle bundle = data.getExtras();
                    if (bundle != null)
                    {
                        Bitmap bitmap = bundle.getParcelable("data");
                        if (bitmap != null)
                        {
                            // Timestamped names, e.g. "my_avatar_<millis>.jpg", so each crop gets
                            // a separate file.
                            String imageFileName = "my_avatar_".concat(String.valueOf(System.currentTimeMillis())).concat(".jpg");
                            try
                            {
                                avatarFilePath = AppUtils.saveBitmap(bitmap, imageFileName, this);

                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                } else
                {
                    // Looks for the crop in this order: the result's data URI, then the action
                    // string parsed as a URI, then the remembered cropOutputUri.
                    Uri fileUri = null;
                    Bitmap bitmap;
                    if (data.getData() != null)
                    {
                        fileUri = data.getData();
                    } else
                    {
                        if (data.getAction() != null)
                        {
                            fileUri = Uri.parse(data.getAction());
                        }
                    }

                    if (fileUri != null)
                    {
                        try
                        {
                            bitmap = decodeBitmapFromUri(fileUri);

                            String imageFileName = "my_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

                            try
                            {
                                avatarFilePath = AppUtils.saveBitmap(bitmap, imageFileName, this);

                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        } catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                    } else
                    {
                        if (cropOutputUri != null)
                        {
                            try
                            {
                                bitmap = decodeBitmapFromUri(cropOutputUri);
                                if (bitmap != null)
                                {
                                    String imageFileName = "my_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

                                    try
                                    {
                                        avatarFilePath = AppUtils.saveBitmap(bitmap, imageFileName, this);

                                    } catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (FileNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Runs whether or not the saving above succeeded; it uploads whatever path
                // avatarFilePath holds.
                uploadAvatar();
            }
        } else if (requestCode == CUSTOM_CROP_IMAGE_COMPLETE)
        {
            if (data != null)
            {
                Uri fileUri = cropOutputUri;
                Bitmap bitmap;
                try
                {
                    bitmap = decodeBitmapFromUri(fileUri);
                    if (bitmap != null)
                    {
                        String imageFileName = "my_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

                        try
                        {
                            avatarFilePath = AppUtils.saveBitmap(bitmap, imageFileName, this);

                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }

                uploadAvatar();
            }
        }
    }

    /**
     * Pre-Android 7.0 crop: converts the file URI to a content URI and asks for a 600 by 600
     * square. It requests both the bitmap in the result and output to the fixed DCIM file. The
     * result arrives under CUSTOM_CROP_IMAGE_COMPLETE, and a null input does nothing.
     */
    public void startCropFromUri(Uri inputUri)
    {
        if (inputUri == null)
        {
            return;
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        inputUri = FileUtils.toContentUri(this, inputUri);
        intent.setDataAndType(inputUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("return-data", true);

        File dir = new File(AppConfig2.dcimDirectory);

        if (!dir.exists())
        {
            dir.mkdir();
        }

        // Same fixed output file as startAvatarCrop; a new crop overwrites the previous one.
        cropOutputUri = Uri.fromFile(new File(AppConfig2.dcimDirectory, "my_avatar_temp.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);


        startActivityForResult(intent, CUSTOM_CROP_IMAGE_COMPLETE);
    }

    /**
     * Opens the URI through the content resolver and decodes it. FileNotFoundException reaches the
     * caller, and BitmapFactory returns null for data it cannot decode.
     */
    private Bitmap decodeBitmapFromUri(Uri uri) throws FileNotFoundException
    {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        try
        {
            return BitmapFactory.decodeStream(inputStream);
        } finally
        {
            // The stream is closed in every case; a failure to close is printed, not thrown, so a
            // decoded bitmap is still returned.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Applied on each resume so the status bar style is restored after returning from the crop
        // screen.
        CommonUtils.setLightStatusBar(this);
    }
    
}

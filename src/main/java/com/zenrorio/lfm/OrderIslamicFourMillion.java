/*
 * Binds a list of VideoTrack rows to a RecyclerView in one of two layouts: a full one with audio,
 * video, play and info buttons plus a clickable thumbnail, and a passive one that binds only play
 * and audio download. The host pushes state in through id-keyed setters for download status,
 * progress, URIs and stream status. These setters change the shared VideoTrack objects and then
 * notify, so onBindViewHolder repaints button text, tint and alpha from those fields. Clicks flow
 * the other way: five shared listeners read the item id stored as each view's tag, look the item
 * up again and hand it to the AdapterListener. passiveMode decides both the layout inflated and
 * the view type, so changing it rebuilds every row.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;

public class OrderIslamicFourMillion extends RecyclerView.Adapter<OrderIslamicFourMillion.ViewHolder> {

    /**
     * Backing list, held by reference: setItems stores the caller's list and getData returns it,
     * so changes made through either side are seen by the other. Every id-keyed setter walks it
     * linearly.
     */
    private ArrayList<VideoTrack> mDataset;
    /**
     * Thumbnail corner radius in pixels, computed once from 6 dp.
     */
    private final int radius;
    private final Context context;
    private final AdapterListener listener;
    /**
     * Read in onCreateViewHolder, onBindViewHolder and getItemViewType, so it should only change
     * through setIsLimited, which forces a full refresh.
     */
    private boolean passiveMode;

    /**
     * One instance of each listener is shared by every holder; they tell rows apart only by the id
     * tag set during binding, never by adapter position.
     */
    private final View.OnClickListener mDownloadClickListener = new MyDownloadClickListener();
    private final View.OnClickListener mVideoDownloadClickListener = new MyVideoDownloadClickListener();
    private final View.OnClickListener mPlayClickListener = new MyPlayClickListener();
    private final View.OnClickListener mInfoClickListener = new MyInfoClickListener();
    private final View.OnClickListener mThumbnailClickListener = new MyThumbnailClickListener();

    OrderIslamicFourMillion(ArrayList<VideoTrack> myDataset, Context context, AdapterListener listener, boolean passiveMode){
        mDataset = myDataset;
        this.context = context;
        // context must already be assigned here because dpToPx reads its display metrics; swapping
        // the two lines would dereference a null context.
        this.radius = dpToPx(6);
        this.listener = listener;

        this.passiveMode = passiveMode;
    }

    /**
     * Flipping the mode changes getItemViewType for every position, so after the full refresh
     * RecyclerView inflates fresh holders of the other layout instead of rebinding old ones.
     */
    void setIsLimited(boolean passiveMode)
    {
        this.passiveMode = passiveMode;
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list itself rather than a copy, so later addItems calls append into the
     * caller's list.
     */
    void setItems(ArrayList<VideoTrack> items){

        mDataset = items;

        notifyDataSetChanged();
    }

    /**
     * Appends into the current list; after clear that is a new list of the adapter's own, after
     * setItems it is the caller's.
     */
    void addItems(ArrayList<VideoTrack> items){

        mDataset.addAll(items);

        notifyDataSetChanged();
    }

    /**
     * Swaps in a new empty list instead of emptying the old one, so a list earlier passed to
     * setItems or returned by getData keeps its contents.
     */
    void clear(){

        mDataset = new ArrayList<>();

        notifyDataSetChanged();
    }

    /**
     * Accepts any collection of VideoTrack or its subtypes; Java picks the ArrayList overload
     * instead when the argument's static type is ArrayList<VideoTrack>.
     */
    public void addItems(Collection<? extends VideoTrack> items) {

        mDataset.addAll(items);

        notifyDataSetChanged();
    }

    /**
     * Scales dp by the screen's horizontal dpi over the 160 dpi baseline and rounds; with xdpi
     * 320, 6 dp gives 6 × 2 = 12 px, and with xdpi 240 it gives 9 px.
     */
    private int dpToPx(float dp) {
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Returns the first item whose videoId equals id, or null if none; equals is called on each
     * item's field, so an item with a null videoId throws before a later match is reached.
     */
    VideoTrack getItemByVideoId(String id)
    {
        for(VideoTrack item : mDataset)
            if(item.videoId.equals(id))
                return item;

        return null;
    }

    /**
     * Returns the first item with the given numeric id, or null; the click listeners use this to
     * turn a view tag back into an item.
     */
    VideoTrack getItemById(int id)
    {
        for(VideoTrack item : mDataset)
            if(item.id == id)
                return item;

        return null;
    }


    /**
     * Position of the first item with the given id, or -1 when none matches; for ids 4, 7, 7 a
     * search for 7 returns 1.
     */
    int getItemPosById(int id)
    {
        int i = 0;
        for(VideoTrack item : mDataset){
            if(item.id == id)
                return i;
            i++;
        }

        return -1;
    }

    /**
     * Matching follows VideoTrack.equals through indexOf, and gives -1 when the item is absent.
     */
    int getItemIndex(VideoTrack item)
    {
        return mDataset.indexOf(item);
    }

    /**
     * No bounds check: a position outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    VideoTrack getItem(int position)
    {
        return mDataset.get(position);
    }

    /**
     * The loop does not stop at the first match, so every row sharing itemId gets the URI and its
     * own notifyItemChanged at its position i.
     */
    void setAudioUri(int itemId, Uri audioUri) {
        int i = 0;
        for(VideoTrack item : mDataset)
        {
            if(item.id == itemId)
            {
                item.setAudioUri(audioUri);
                notifyItemChanged(i);
            }
            i++;
        }
    }

    void setVideoUri(int itemId, Uri videoUri) {
        int i = 0;
        for(VideoTrack item : mDataset)
        {
            if(item.id == itemId)
            {
                item.setVideoUri(videoUri);
                notifyItemChanged(i);
            }
            i++;
        }
    }

    // type 0 is audio, anything else is video; status 3 marks a finished download
    void setDownloadStatus(int itemId, int status, int type) {
        // Unlike the String overload, this one rewrites the downloaded-before flag on every call.
        // Any status other than 3 clears it, so a later bind no longer reaches the downloaded
        // branch through the flag alone.
        int i = 0;

        for(VideoTrack item : mDataset)
        {
            if(item.id == itemId)
            {
                if(type == 0) {
                    item.audioDownloadStatus = status;
                    item.isAudioDownloadedBefore = (status == 3);
                } else {
                    item.videoDownloadStatus = status;
                    item.isVideoDownloadedBefore = (status == 3);
                }

                notifyItemChanged(i);
            }
            i++;
        }
    }

    /**
     * Items with itemId get stream status 2, the highlighted look in onBindViewHolder; every other
     * item goes back to 0, the idle look.
     */
    public void setPlaying(int itemId) {
        for(VideoTrack item : mDataset)
        {
            if(item.id == itemId)
            {
                item.streamStatus = 2;
            } else {
                item.streamStatus = 0;
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Resets every item's stream status to 0, so each row binds with the white card and the idle
     * play label.
     */
    public void setStopped() {
        for(VideoTrack item : mDataset)
        {
            item.streamStatus = 0;

            notifyDataSetChanged();
        }
    }

    void setStreamStatus(int itemId, int status) {
        int i = 0;
        for(VideoTrack item : mDataset)
        {
            if(item.id == itemId)
            {
                item.streamStatus = status;
                notifyItemChanged(i);
            }

            i++;
        }
    }

    /**
     * Items with itemId keep their current status, all others take the new one, and one full
     * refresh follows.
     */
    void setStreamStatusExcept(int itemId, int status) {
        for(VideoTrack item : mDataset)
        {
            if(item.id != itemId)
            {
                item.streamStatus = status;
            }
        }

        notifyDataSetChanged();
    }

    void setStreamStatusAll(int status)
    {
        for(VideoTrack item : mDataset) {
            item.streamStatus = status;
        }

        notifyDataSetChanged();
    }

    /**
     * type 0 sets audio progress and any other value sets video progress. The number only appears
     * while the matching status is 4, because that is the only bind branch that formats progress.
     */
    void setDownloadProgress(int itemId, int progress, int type) {
        int i = 0;
        for(VideoTrack item : getData())
        {
            if(item.id == itemId)
            {
                if(type == 0)
                    item.audioDownloadProgress = progress;
                else
                    item.videoDownloadProgress = progress;

                notifyItemChanged(i);
            }

            i++;
        }
    }

    /**
     * Keyed by videoId instead of the numeric id. Here the downloaded-before flag is only cleared
     * when status is 0 and is otherwise kept. So an item whose flag is true and whose new status
     * is 1 or 2 still binds with the downloaded look.
     */
    void setDownloadStatus(String id, int status, int type) {
        int i = 0;
        for(VideoTrack item : mDataset)
        {
            if(item.videoId.equals(id))
            {
                if(type == 0) {
                    item.audioDownloadStatus = status;
                    if (status == 0) {
                        item.isAudioDownloadedBefore = false;
                    }
                } else {
                    item.videoDownloadStatus = status;
                    if (status == 0) {
                        item.isVideoDownloadedBefore = false;
                    }
                }
                notifyItemChanged(i);
            }

            i++;
        }
    }

    /**
     * The layout is chosen from passiveMode when the holder is created, and getItemViewType keeps
     * holders from crossing modes. Video, info and thumbnail handlers are wired only in the full
     * layout, and the passive bind path never touches the video or info buttons.
     */
    @Override
    public OrderIslamicFourMillion.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {

        View v = null;

        if(passiveMode)
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.allianceshargaschlegel, parent, false);
        else
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.idrefmidestuary, parent, false);

        final OrderIslamicFourMillion.ViewHolder vh = new OrderIslamicFourMillion.ViewHolder(v);

        // Every font lookup uses the audio button's context, and the same font is fetched again
        // for each button.
        vh.mAudioDownloadButton.setTypeface(FontLoader.get(vh.mAudioDownloadButton.getContext(), StringResolver.get(context, R.string.KalinggaSomeMakesRegularly)));
        vh.mPlayButton.setTypeface(FontLoader.get(vh.mAudioDownloadButton.getContext(), StringResolver.get(context, R.string.KalinggaSomeMakesRegularly)));

        vh.mAudioDownloadButton.setOnClickListener(mDownloadClickListener);
        vh.mPlayButton.setOnClickListener(mPlayClickListener);

        if(!passiveMode) {
            vh.mVideoDownloadButton.setTypeface(FontLoader.get(vh.mAudioDownloadButton.getContext(), StringResolver.get(context, R.string.KalinggaSomeMakesRegularly)));
            vh.mInfoButton.setTypeface(FontLoader.get(vh.mAudioDownloadButton.getContext(), StringResolver.get(context, R.string.KalinggaSomeMakesRegularly)));


            vh.mVideoDownloadButton.setOnClickListener(mVideoDownloadClickListener);

            vh.mInfoButton.setOnClickListener(mInfoClickListener);

            vh.mImageView.setOnClickListener(mThumbnailClickListener);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final OrderIslamicFourMillion.ViewHolder holder,
                                 final int position) {

        // Title and channel text are set on every bind because holders are recycled between items.
        VideoTrack item = mDataset.get(position);

        holder.mTextView.setText(item.title);
        holder.mStatus.setText(item.channelTitle);

        // Cancels any load still running for this ImageView, so a thumbnail requested for the
        // holder's previous item cannot land after the new one. A failure here is printed and
        // binding continues.
        try {
            Picasso.get().cancelRequest(holder.mImageView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The duration view is optional and is skipped when the inflated layout has none.
        if(holder.mDuration != null)
            holder.mDuration.setText(item.getDuration(context));

        // A null or empty URL falls back to the launcher icon, so the recycled view does not keep
        // the previous item's image.
        if(item.thumbnailURL != null && !item.thumbnailURL.isEmpty()) {
            // The image is fitted and center-cropped to the view, then rounded with the pixel
            // radius from the constructor; the tag groups these requests in Picasso.
            Picasso.get().load(item.thumbnailURL)
                    .transform(new RoundedCornersTransformation(this.radius, 0))
                    .fit()
                    .centerCrop()
                    .tag(StringResolver.get(context, R.string.DepartmentEstatesYearsDistrictEconomyedit))
                    .into(holder.mImageView);
        }
        else {
            holder.mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_launcher));
        }

        if(!passiveMode){
            // Each clickable view carries the item's id as its tag. The shared listeners cast it
            // back to int and look the item up again, so a click acts on whatever item the row
            // shows now.
            holder.mAudioDownloadButton.setTag(item.id);
            holder.mVideoDownloadButton.setTag(item.id);
            holder.mPlayButton.setTag(item.id);
            holder.mInfoButton.setTag(item.id);

            holder.mImageView.setTag(item.id);

            holder.mAudioDownloadButton.setVisibility(View.VISIBLE);
            // Branch order matters. 7 or 5 gives a dimmed button, 4 gives the formatted progress,
            // and only then is 3 or the downloaded-before flag tested. So status 4 with the flag
            // true still shows progress, while status 0 with the flag true shows the downloaded
            // look, not the status 0 label. A status outside these values leaves the text and tint
            // the holder had before.
            if(item.audioDownloadStatus == 7 || item.audioDownloadStatus == 5) {
                holder.mAudioDownloadButton.setText(StringResolver.get(context, R.string.LongLegitimisedDescendedGeographiaDemographic));
                setAlpha(holder.mAudioDownloadButton, 0.6f);
                holder.mAudioDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            }
            else if(item.audioDownloadStatus == 4) {
                holder.mAudioDownloadButton.setText(String.format(StringResolver.get(context, R.string.OnlyMountainousHabitatGrowing), item.audioDownloadProgress));
                setAlpha(holder.mAudioDownloadButton, 1.0f);
                holder.mAudioDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_700)));
            }
            else if(item.audioDownloadStatus == 3 || item.isAudioDownloadedBefore()) {
                holder.mAudioDownloadButton.setText(StringResolver.get(context, R.string.ConfucianismVancouverMinangOriginate));
                setAlpha(holder.mAudioDownloadButton, 1.0f);
                holder.mAudioDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_800)));
            }
            else if(item.audioDownloadStatus == 0) {
                holder.mAudioDownloadButton.setText(StringResolver.get(context, R.string.FinallyEvolutionarilyCambridgeBallet));
                setAlpha(holder.mAudioDownloadButton, 1.0f);
                holder.mAudioDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            }
            else if(item.audioDownloadStatus == -1) {
                setAlpha(holder.mAudioDownloadButton, 1.0f);
                holder.mAudioDownloadButton.setText(StringResolver.get(context, R.string.AgainstStatistikEraeditBakti));
                holder.mAudioDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            }
            else if(item.audioDownloadStatus == 2) {
                setAlpha(holder.mAudioDownloadButton, 1.0f);
                holder.mAudioDownloadButton.setText(StringResolver.get(context, R.string.LongLegitimisedDescendedGeographiaDemographic));
                holder.mAudioDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            }

            // The video button follows the same branch order as the audio one, with purple tints
            // and its own label for status 0.
            holder.mVideoDownloadButton.setVisibility(View.VISIBLE);
            if(item.videoDownloadStatus == 7 || item.videoDownloadStatus == 5) {
                holder.mVideoDownloadButton.setText(StringResolver.get(context, R.string.LongLegitimisedDescendedGeographiaDemographic));
                setAlpha(holder.mVideoDownloadButton, 0.6f);
                holder.mVideoDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_500)));
            }
            else if(item.videoDownloadStatus == 4) {
                holder.mVideoDownloadButton.setText(String.format(StringResolver.get(context, R.string.OnlyMountainousHabitatGrowing), item.videoDownloadProgress));
                setAlpha(holder.mVideoDownloadButton, 1.0f);
                holder.mVideoDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_700)));
            }
            else if(item.videoDownloadStatus == 3 || item.isVideoDownloadedBefore()) {
                holder.mVideoDownloadButton.setText(StringResolver.get(context, R.string.ConfucianismVancouverMinangOriginate));
                setAlpha(holder.mVideoDownloadButton, 1.0f);
                holder.mVideoDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_800)));
            }
            else if(item.videoDownloadStatus == 0) {
                holder.mVideoDownloadButton.setText(StringResolver.get(context, R.string.EavesBackDhistoire));
                setAlpha(holder.mVideoDownloadButton, 1.0f);
                holder.mVideoDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_500)));
            }
            else if(item.videoDownloadStatus == -1) {
                holder.mVideoDownloadButton.setText(StringResolver.get(context, R.string.AgainstStatistikEraeditBakti));
                setAlpha(holder.mVideoDownloadButton, 1.0f);
                holder.mVideoDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            }
            else if(item.videoDownloadStatus == 2) {
                setAlpha(holder.mVideoDownloadButton, 1.0f);
                holder.mVideoDownloadButton.setText(StringResolver.get(context, R.string.LongLegitimisedDescendedGeographiaDemographic));
                holder.mVideoDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_500)));
            }

            // Stream status 3 and 1 give the same dimmed look, 2 highlights the card, and 0 turns
            // it back to white. The card color is set in each branch because a recycled holder
            // keeps its previous color.
            if(item.streamStatus == 3) {
                holder.mCard.setBackgroundColor(context.getResources().getColor(R.color.blue_grey_50));
                holder.mPlayButton.setText(StringResolver.get(context, R.string.LongLegitimisedDescendedGeographiaDemographic));
                setAlpha(holder.mPlayButton, 0.6f);
                holder.mPlayButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            }
            else if(item.streamStatus == 2) {
                holder.mCard.setBackgroundColor(context.getResources().getColor(R.color.blue_100));
                holder.mPlayButton.setText(StringResolver.get(context, R.string.GlobaleHelpedExpanded));
                setAlpha(holder.mPlayButton, 1.0f);
                holder.mPlayButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_800)));
            }
            else if(item.streamStatus == 1) {
                holder.mCard.setBackgroundColor(context.getResources().getColor(R.color.blue_grey_50));
                holder.mPlayButton.setText(StringResolver.get(context, R.string.LongLegitimisedDescendedGeographiaDemographic));
                setAlpha(holder.mPlayButton, 0.6f);
                holder.mPlayButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            }
            else if(item.streamStatus == 0) {
                holder.mCard.setBackgroundColor(context.getResources().getColor(R.color.white));
                holder.mPlayButton.setText(StringResolver.get(context, R.string.UseBurdensMataramsSurroundingEmbassies));
                setAlpha(holder.mPlayButton, 1.0f);
                holder.mPlayButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            }

            // The info tint follows only the audio state: strong orange once audio has status 3 or
            // the downloaded-before flag, pale otherwise, whatever the video state.
            if(item.audioDownloadStatus == 3 || item.isAudioDownloadedBefore()){
                holder.mInfoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.orange_500)));
            }else{
                holder.mInfoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.orange_100)));
            }
        }
        else {
            // The passive layout tags play, audio and the card, but not the image, and binds no
            // video or info button.
            holder.mPlayButton.setTag(item.id);
            holder.mAudioDownloadButton.setTag(item.id);
            holder.mCard.setTag(item.id);

            if(item.streamStatus == 3) {
                holder.mCard.setBackgroundColor(context.getResources().getColor(R.color.blue_grey_50));
                holder.mPlayButton.setText(StringResolver.get(context, R.string.LongLegitimisedDescendedGeographiaDemographic));
                setAlpha(holder.mPlayButton, 0.6f);
                holder.mPlayButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            }
            else if(item.streamStatus == 2) {
                holder.mCard.setBackgroundColor(context.getResources().getColor(R.color.blue_100));
                holder.mPlayButton.setText(StringResolver.get(context, R.string.GlobaleHelpedExpanded));
                setAlpha(holder.mPlayButton, 1.0f);
                holder.mPlayButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_800)));
            }
            else if(item.streamStatus == 1) {
                holder.mCard.setBackgroundColor(context.getResources().getColor(R.color.blue_grey_50));
                holder.mPlayButton.setText(StringResolver.get(context, R.string.LongLegitimisedDescendedGeographiaDemographic));
                setAlpha(holder.mPlayButton, 0.6f);
                holder.mPlayButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            }
            else if(item.streamStatus == 0) {
                holder.mCard.setBackgroundColor(context.getResources().getColor(R.color.white));
                holder.mPlayButton.setText(StringResolver.get(context, R.string.UseBurdensMataramsSurroundingEmbassies));
                setAlpha(holder.mPlayButton, 1.0f);
                holder.mPlayButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            }

            // Same audio branch order as the full layout, with a different label for status 0.
            holder.mAudioDownloadButton.setVisibility(View.VISIBLE);
            if(item.audioDownloadStatus == 7 || item.audioDownloadStatus == 5) {
                holder.mAudioDownloadButton.setText(StringResolver.get(context, R.string.LongLegitimisedDescendedGeographiaDemographic));
                setAlpha(holder.mAudioDownloadButton, 0.6f);
                holder.mAudioDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            }
            else if(item.audioDownloadStatus == 4) {
                holder.mAudioDownloadButton.setText(String.format(StringResolver.get(context, R.string.OnlyMountainousHabitatGrowing), item.audioDownloadProgress));
                setAlpha(holder.mAudioDownloadButton, 1.0f);
                holder.mAudioDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_700)));
            }
            else if(item.audioDownloadStatus == 3 || item.isAudioDownloadedBefore()) {
                holder.mAudioDownloadButton.setText(StringResolver.get(context, R.string.ConfucianismVancouverMinangOriginate));
                setAlpha(holder.mAudioDownloadButton, 1.0f);
                holder.mAudioDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_800)));
            }
            else if(item.audioDownloadStatus == 0) {
                holder.mAudioDownloadButton.setText(StringResolver.get(context, R.string.UsbillionAllThereNaturalisTraveled));
                setAlpha(holder.mAudioDownloadButton, 1.0f);
                holder.mAudioDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            }
            else if(item.audioDownloadStatus == -1) {
                setAlpha(holder.mAudioDownloadButton, 1.0f);
                holder.mAudioDownloadButton.setText(StringResolver.get(context, R.string.AgainstStatistikEraeditBakti));
                holder.mAudioDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            }
            else if(item.audioDownloadStatus == 2) {
                setAlpha(holder.mAudioDownloadButton, 1.0f);
                holder.mAudioDownloadButton.setText(StringResolver.get(context, R.string.LongLegitimisedDescendedGeographiaDemographic));
                holder.mAudioDownloadButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            }
        }
    }



    @Override
    public int getItemViewType(int position) {
        // Each mode has its own view type, so holders of the other layout are never rebound.
        return passiveMode ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Looks up all views once per holder. findViewById returns null for ids missing from the
     * inflated layout, which is why mDuration and mInfoButton are checked for null before use.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{

        RelativeLayout mCard;
        TextView mTextView;
        TextView mDuration;
        ImageView mImageView;
        TextView mStatus;
        AppCompatButton mAudioDownloadButton;
        AppCompatButton mVideoDownloadButton;
        AppCompatButton mPlayButton;
        AppCompatButton mInfoButton;

        ViewHolder(View v) {
            super(v);
            mCard = v.findViewById(R.id.analysishannahgorontalo);
            mTextView = v.findViewById(R.id.mediawildlifecomingkelamin);
            mDuration = v.findViewById(R.id.geneticrevolvingcrops);
            mImageView = v.findViewById(R.id.betawisendsdid);
            mStatus = v.findViewById(R.id.fendallreprisalfestschriftfound);
            try{
                mAudioDownloadButton = v.findViewById(R.id.commencedafanasijpursuedfrankseptember);
                mVideoDownloadButton = v.findViewById(R.id.readingedittirtalanguageseditatlasother);
                mPlayButton = v.findViewById(R.id.popesupportedwwwlittlecoffeeplacecomlegitimised);
                mInfoButton = v.findViewById(R.id.tantuformalarchipelagosliessignature);
                // the info button only exists in the full layout
                if(mInfoButton != null) mInfoButton.setText(StringResolver.get(mInfoButton.getContext(), R.string.ArabPleaseGlobally));
            }catch (Exception e){
                Logger.printStackTrace(e);
            }
        }
    }

    private static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Callbacks the host implements. The adapter only forwards the clicked item and changes no
     * state itself, so any visible change has to come back through setDownloadStatus,
     * setStreamStatus and the other setters.
     */
    public interface AdapterListener {
        void downloadAudio(VideoTrack item);
        void downloadVideo(VideoTrack item);
        void play(VideoTrack item);
        void info(VideoTrack item);
    }

    /**
     * Audio download handler. The tag is unboxed to int, so the view must have been bound with an
     * Integer tag. A null lookup result, as when the list was replaced after binding, is ignored.
     */
    private class MyDownloadClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            int id = (int)view.getTag();
            VideoTrack item = getItemById(id);

            if(item != null)
            {
                listener.downloadAudio(item);
            }
        }
    }

    /**
     * Same tag lookup as the audio handler, forwarding to downloadVideo.
     */
    private class MyVideoDownloadClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            int id = (int)view.getTag();
            VideoTrack item = getItemById(id);

            if(item != null)
                listener.downloadVideo(item);
        }
    }

    /**
     * Same tag lookup, forwarding to play; wired in both layouts.
     */
    private class MyPlayClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            int id = (int)view.getTag();
            VideoTrack item = getItemById(id);

            if(item != null)
                listener.play(item);
        }
    }

    /**
     * Same tag lookup, forwarding to info; only wired in the full layout.
     */
    private class MyInfoClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            int id = (int)view.getTag();

            VideoTrack item = getItemById(id);

            if(item != null)
                listener.info(item);
        }
    }

    /**
     * Only wired in the full layout, where onBindViewHolder also sets the image's tag.
     */
    private class MyThumbnailClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            int id = (int)view.getTag();
            VideoTrack item = getItemById(id);

            if(item != null) {
                // The first intent joins a string-resource prefix with the videoId; the second
                // uses the item's own web URL as the fallback.
                Intent ytIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringResolver.get(context, R.string.StatistikAroundSiliwangi) + item.videoId));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getYoutubeURL(context)));

                // try the app link first, fall back to the web URL
                try {
                    // startActivity throws when no activity resolves the intent, which moves on to
                    // the web intent; if that fails too, the error is only logged.
                    context.startActivity(ytIntent);
                } catch (Exception e) {
                    try {
                        context.startActivity(webIntent);
                    } catch (Exception e3) {
                        Logger.printStackTrace(e3);
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it skip the adapter's notify
     * calls.
     */
    public ArrayList<VideoTrack> getData() {
        return mDataset;
    }
}

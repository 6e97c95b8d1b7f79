/*
 * Acts as one shared receiver for SDK callbacks. It turns content, question and attribute results
 * into the app's Coupon, ProfileChoices and Profile beans, and passes them to listeners that
 * callers register under string keys in two maps. On a beacon hit it records coupon ids and builds
 * DialogActivity arguments per content type. It queues the dialog on DialogQueue, posts a
 * notification when the app is in the background, and marks the beacon action as notified.
 * getInstance must be called before any callback can arrive, and a key must be removed before it
 * can be registered again.
 */
package jp.co.belbetra.lpaca;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.belbetra.lpaca.HMVApplication.ContentType;
import jp.co.belbetra.lpaca.bean.Coupon;
import jp.co.belbetra.lpaca.bean.Profile;
import jp.co.belbetra.lpaca.bean.ProfileChoices;
import jp.co.belbetra.lpaca.dialog.DialogActivity;
import jp.co.belbetra.lpaca.dialog.DialogActivity.ExtraKey;
import jp.co.belbetra.lpaca.dialog.DialogActivity.Transition;
import jp.co.belbetra.lpaca.dialog.DialogQueue;
import jp.co.belbetra.lpaca.model.CouponUsable;
import jp.co.belbetra.lpaca.model.UsedCoupon;
import jp.co.belbetra.lpaca.codes.ProfileQuestion;
import jp.co.belbetra.lpaca.codes.RecommendType;
import jp.welnovio.ebp.EBPSdkIF;
import jp.welnovio.ebp.EBPSdkIFCommon;
import jp.welnovio.ebp.appsdk.model.EBPAttribute;
import jp.welnovio.ebp.appsdk.model.EBPCampaign;
import jp.welnovio.ebp.appsdk.model.EBPContent;
import jp.welnovio.ebp.appsdk.model.EBPLocale;
import jp.welnovio.ebp.appsdk.model.EBPPushArea;
import jp.welnovio.ebp.appsdk.model.EBPQuestion;
import jp.welnovio.ebp.db.EbpBeaconActionDbHelper;
import jp.welnovio.ebp.db.TEbpBeacon;
import jp.welnovio.ebp.db.TEbpBeaconAction;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CouponRepository implements EBPSdkIF.EBPSdkIFListener {


    /**
     * デバグ用タグ
     */
    private static final String TAG = BeaconContentService.class.getSimpleName();

    /**
     * シングルトン実装用のインスタンス。
     */
    private static CouponRepository instance;

    /**
     * Used for shared preferences, the beacon action database helper, the dialog queue, the
     * background check and the notification manager.
     */
    private Context context;

    /**
     * Profile screens register here under their own key. Every SDK profile result is sent to all
     * entries, in HashMap order, which is not fixed.
     */
    private Map<String, ProfileListener> profileListeners;
    /**
     * Keyed like profileListeners. Each entry receives every coupon list built in didContentList.
     */
    private Map<String, CouponCallback> couponListeners;


    @Override
    public void initError() {

    }

    /**
     * APIの実行に成功した場合に呼び出される。
     *
     * @param state 実行したAPI
     */
    @Override
    public void didFinish(EBPSdkIFCommon.EBPSdkIFMethod state) {

        Log.d(TAG, state.toString() + "成功");
        // Only updateDeviceInfo success is passed to listeners. Success for any other method is
        // only logged.
        switch (state) {
            // デバイス情報を更新する。
            case updateDeviceInfo:
                // リスナーがセットされていればコールバックする
                if (!CollectionUtils.isEmpty(profileListeners.entrySet())) {
                    for (Map.Entry<String, ProfileListener> entry : profileListeners
                            .entrySet()) {
                        // Every registered profile listener is told, so each open profile screen
                        // learns that the update succeeded.
                        entry.getValue().onUpdateSuccess();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * APIの実行に失敗した場合に呼び出される。
     *
     * @param state 実行したAPI
     * @param msg   エラーメッセージ
     */
    @Override
    public void didFailWithError(EBPSdkIFCommon.EBPSdkIFMethod state, String msg) {

        Log.d(TAG, state.toString() + "失敗");

        switch (state) {
            // デバイス情報を更新する。
            case updateDeviceInfo:
                // リスナーがセットされていればコールバックする
                if (!CollectionUtils.isEmpty(profileListeners.entrySet())) {
                    for (Map.Entry<String, ProfileListener> entry : profileListeners
                            .entrySet()) {
                        // Each listener receives the SDK's error message unchanged.
                        entry.getValue().onUpdateError(msg);
                    }
                }
                break;
            // The profile screens fetch the choices and then the device's answers; either failure
            // closes them with the error dialog. A failure of any other method is only logged.
            case getDeviceInfo:
            case getAttributeList:
                // リスナーがセットされていればコールバックする
                if (!CollectionUtils.isEmpty(profileListeners.entrySet())) {
                    for (Map.Entry<String, ProfileListener> entry : profileListeners
                            .entrySet()) {
                        entry.getValue().onAttributeError(msg);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * The SDK callbacks with empty bodies, such as this one, initError and the GPS confirmations,
     * are received and ignored.
     */
    @Override
    public void didNotBLE() {

    }

    @Override
    public void didNotEnabled() {

    }

    @Override
    public void didLocaleList(List<EBPLocale> ebpLocales) {
    }

    @Override
    public void didCampaignList(List<EBPCampaign> ebpCampaigns) {
    }

    /**
     * Only contents of type 1 become coupons; other types are dropped. A null or empty result
     * calls no one. A result with no type-1 item sends an empty list, so [type 2, type 1] yields
     * one coupon.
     */
    @Override
    public void didContentList(List<EBPContent> ebpContents) {
        if (!CollectionUtils.isEmpty(ebpContents)) {
            List<Coupon> coupons = new ArrayList<>();
            for (EBPContent content : ebpContents) {
                if (content.getContentType() == 1) {
                    Coupon coupon = new Coupon();
                    coupon.id = content.getContentId();
                    // The first content URL becomes the coupon image that CouponListAdapter loads.
                    coupon.imageURL = content.getContentURL1();
                    coupon.title = content.getContentName();
                    coupon.startDate = content.getContentStartAt();
                    coupon.endDate = content.getContentEndAt();
                    coupon.bodyContent = content.getContentDescription();
                    coupons.add(coupon);
                }
            }

            if (!CollectionUtils.isEmpty(couponListeners.entrySet())) {
                for (Map.Entry<String, CouponCallback> entry : couponListeners.entrySet()) {
                    entry.getValue().onCouponsLoaded(coupons);
                }
            }
        }
    }

    @Override
    public void didPushAreaList(List<EBPPushArea> ebpPushAreas) {
    }

    @Override
    public void didPushArea(List<EBPPushArea> ebpPushAreas) {
    }

    @Override
    public void didAttributeList(List<EBPQuestion> ebpQuestions) {
        // Each question is matched by attribute id to one of four answer lists; unknown ids are
        // skipped. If an id appears twice, its later answers replace the earlier ones. A null or
        // empty result notifies no one.
        if (!CollectionUtils.isEmpty(ebpQuestions)) {
            ProfileChoices choices = new ProfileChoices();
            for (EBPQuestion question : ebpQuestions) {
                switch (ProfileQuestion.fromCode(question.getAttrId())) {
                    // 性別
                    case GENDER:
                        choices.genderList = question.getAnswers();
                        break;
                    // 年齢
                    case AGE:
                        choices.ageList = question.getAnswers();
                        break;
                    // お住まいの地域
                    case PLACE:
                        choices.placeList = question.getAnswers();
                        break;
                    // 気になるジャンル
                    case GENRE:
                        choices.genreList = question.getAnswers();
                        break;
                    default:
                        break;
                }
            }
            if (!CollectionUtils.isEmpty(profileListeners.entrySet())) {
                for (Map.Entry<String, ProfileListener> entry : profileListeners
                        .entrySet()) {
                    entry.getValue().onChoicesReceived(choices);
                }
            }
        }
    }

    /**
     * Unlike didAttributeList, this always notifies the listeners, with a blank Profile when there
     * are no attributes, so a device with no saved answers still gets a profile.
     */
    @Override
    public void didDeviceInfo(List<EBPAttribute> ebpAttributes) {
        Profile profile = new Profile();
        if (!CollectionUtils.isEmpty(ebpAttributes)) {
            for (EBPAttribute info : ebpAttributes) {
                switch (ProfileQuestion.fromCode(info.getAttrId())) {
                    // 性別
                    case GENDER:
                        if (!CollectionUtils.isEmpty(info.getAnswerId())) {
                            // Gender, age and place are single answers, so only the first answer
                            // id is kept. An empty answer list leaves the field unset.
                            profile.gender = info.getAnswerId().get(0);
                        }
                        break;
                    // 年齢
                    case AGE:
                        if (!CollectionUtils.isEmpty(info.getAnswerId())) {
                            profile.age = info.getAnswerId().get(0);
                        }
                        break;
                    // お住まいの地域
                    case PLACE:
                        if (!CollectionUtils.isEmpty(info.getAnswerId())) {
                            profile.place = info.getAnswerId().get(0);
                        }
                        break;
                    // 気になるジャンル
                    case GENRE:
                        // Genre allows several answers, so the whole answer-id list is kept as
                        // given, even when empty.
                        profile.genreList = info.getAnswerId();
                        break;
                    default:
                        break;
                }
            }
        }

        if (!CollectionUtils.isEmpty(profileListeners.entrySet())) {
            for (Map.Entry<String, ProfileListener> entry : profileListeners
                    .entrySet()) {
                entry.getValue().onProfileReceived(profile);
            }
        }
    }

    /**
     * Handles the contents a beacon hit delivers. Type 1 is a coupon and type 2 is sorted by the
     * type code in its description; other types are ignored. The preferences and the DB helper are
     * fetched once and reused for every item.
     */
    @Override
    public void hitContents(List<EBPContent> ebpContents, TEbpBeacon tEbpBeacon) {
        if (!CollectionUtils.isEmpty(ebpContents)) {
            SharedPreferences pref = context.getSharedPreferences("shared", Context.MODE_PRIVATE);
            EbpBeaconActionDbHelper actionDbHelper = EbpBeaconActionDbHelper.getInstance(context);
            for (EBPContent ebpContent : ebpContents) {
                switch (ebpContent.getContentType()) {
                    // クーポン
                    case 1: {
                        //		クーポンIDが存在しなければ保存する
                        if (!CouponUsable.existsById(ebpContent.getContentId())) {
                            CouponUsable coupon = new CouponUsable();
                            coupon.id = ebpContent.getContentId();
                            coupon.save();
                        }

                        //		使用済みなら何もしない
                        if (!UsedCoupon.existsById(ebpContent.getContentId())) {

                            // This runs only for unused coupons. A used coupon is still recorded
                            // as usable above, but gets no dialog, notification or status update.
                            Bundle args = new Bundle();
                            args.putInt(ExtraKey.TITLE.toString(), R.string.app_name);
                            args.putInt(ExtraKey.MESSAGE.toString(), R.string.couponNotifyMessage);
                            args.putInt(ExtraKey.POSITIVE_BUTTON_CAPTION.toString(), R.string.couponPositiveButtonCaption);
                            args.putInt(ExtraKey.NEGATIVE_BUTTON_CAPTION.toString(), R.string.couponNegativeButtonCaption);
                            // COUPON_LIST makes showNotification open MainActivity with
                            // GO_COUPON_LIST.
                            args.putString(ExtraKey.TRANSITION.toString(), DialogActivity.Transition.COUPON_LIST.toString());
                            args.putInt(ExtraKey.CONTENTS_ID.toString(), ebpContent.getContentId());

                            showDialog(args, ContentType.COUPON);

                            // ビーコンのステータスを更新する
                            actionDbHelper.updateStatusForBeacon(tEbpBeacon, TEbpBeaconAction.ACTION_STATUS_NOTIFIED);
                        }
                        break;
                    }
                    case 2: {
                        // For type-2 contents, the description field holds the code that
                        // RecommendType.fromCode maps to a case.
                        switch (RecommendType.fromCode(ebpContent.getContentDescription())) {
                            // おすすめ商品
                            case RECOMMEND: {
                                Bundle args = new Bundle();
                                // No MESSAGE is put here, so a background notification for this
                                // case shows only a title.
                                args.putInt(ExtraKey.TITLE.toString(), R.string.recommendTitle);
                                args.putInt(ExtraKey.POSITIVE_BUTTON_CAPTION.toString(), R.string.recommendPositiveButtonCaption);
                                args.putInt(ExtraKey.NEGATIVE_BUTTON_CAPTION.toString(), R.string.beaconDialogNegativeButtonCaption);
                                args.putString(ExtraKey.TRANSITION.toString(), Transition.BEACON_CONTENTS.toString());
                                // BEACON_CONTENTS makes showNotification open
                                // BeaconContentsActivity with this URL and title.
                                args.putString(ExtraKey.CONTENTS_URL.toString(), ebpContent.getContentURL1());
                                args.putString(ExtraKey.CONTENTS_TITLE.toString(), ebpContent.getContentName());
                                args.putInt(ExtraKey.CONTENTS_ID.toString(), ebpContent.getContentId());
                                showDialog(args, ContentType.RECOMMEND);
                                // ビーコンのステータスを更新する
                                actionDbHelper.updateStatusForBeacon(tEbpBeacon, TEbpBeaconAction.ACTION_STATUS_NOTIFIED);

                                break;
                            }
                            // IN STORE
                            case STORE_IN: {
                                Bundle args = new Bundle();
                                args.putInt(ExtraKey.TITLE.toString(), R.string.storeinTitle);
                                args.putInt(ExtraKey.MESSAGE.toString(), R.string.storeinMsg);
                                args.putInt(ExtraKey.POSITIVE_BUTTON_CAPTION.toString(), R.string.storeinPositiveButtonCaption);
                                args.putInt(ExtraKey.NEGATIVE_BUTTON_CAPTION.toString(), R.string.beaconDialogNegativeButtonCaption);
                                // FAV_PRODUCT_LIST makes showNotification open MainActivity with
                                // GO_FAV_PRODUCT_LIST.
                                args.putString(ExtraKey.TRANSITION.toString(), Transition.FAV_PRODUCT_LIST.toString());
                                args.putInt(ExtraKey.CONTENTS_ID.toString(), ebpContent.getContentId());
                                showDialog(args, ContentType.STORE_IN);
                                // ビーコンのステータスを更新する
                                actionDbHelper.updateStatusForBeacon(tEbpBeacon, TEbpBeaconAction.ACTION_STATUS_NOTIFIED);

                                break;
                            }
                            // 視聴ページ更新
                            case AUDITION: {
                                // 視聴ページのURLを更新する
                                pref
                                        .edit()
                                        .putString("watch_url", ebpContent.getContentURL1())
                                        .apply();
                                break;
                            }
                            // スペシャル
                            case SPECIAL: {
                                Bundle args = new Bundle();
                                args.putInt(ExtraKey.TITLE.toString(), R.string.specialTitle);
                                args.putInt(ExtraKey.POSITIVE_BUTTON_CAPTION.toString(), R.string.specialPositiveButtonCaption);
                                args.putInt(ExtraKey.NEGATIVE_BUTTON_CAPTION.toString(), R.string.beaconDialogNegativeButtonCaption);
                                args.putString(ExtraKey.TRANSITION.toString(), Transition.BEACON_CONTENTS.toString());
                                args.putString(ExtraKey.CONTENTS_URL.toString(), ebpContent.getContentURL1());
                                args.putString(ExtraKey.CONTENTS_TITLE.toString(), ebpContent.getContentName());
                                args.putInt(ExtraKey.CONTENTS_ID.toString(), ebpContent.getContentId());
                                showDialog(args, ContentType.SPECIAL);
                                // ビーコンのステータスを更新する
                                actionDbHelper.updateStatusForBeacon(tEbpBeacon, TEbpBeaconAction.ACTION_STATUS_NOTIFIED);

                                break;
                            }
                            // デフォルト
                            default: {
                                Bundle args = new Bundle();
                                // No TITLE is put here, so showNotification falls back to the
                                // content name as the title.
                                args.putInt(ExtraKey.POSITIVE_BUTTON_CAPTION.toString(), R.string.defaultPositiveButtonCaption);
                                args.putInt(ExtraKey.NEGATIVE_BUTTON_CAPTION.toString(), R.string.beaconDialogNegativeButtonCaption);
                                args.putString(ExtraKey.TRANSITION.toString(), Transition.BEACON_CONTENTS.toString());
                                args.putString(ExtraKey.CONTENTS_URL.toString(), ebpContent.getContentURL1());
                                args.putString(ExtraKey.CONTENTS_TITLE.toString(), ebpContent.getContentName());
                                args.putInt(ExtraKey.CONTENTS_ID.toString(), ebpContent.getContentId());
                                // ダイアログ表示
                                showDialog(args, ContentType.BEACON);
                                // ビーコンのステータスを更新する
                                actionDbHelper.updateStatusForBeacon(tEbpBeacon, TEbpBeaconAction.ACTION_STATUS_NOTIFIED);
                                break;
                            }
                        }

                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * ダイアログ表示
     *
     * @param args   argument
     * @param target 表示対象コンテンツ種別
     */
    private void showDialog(Bundle args, ContentType target) {

        // 端末IDが空でない場合
        if (!TextUtils.isEmpty(EBPSdkIFCommon.getInstance().DeviceID)) {
            if (HMVApplication.from(context).isInBackground()) {
                showNotification(args, target);
            }
            Intent intent = new Intent(context, DialogActivity.class);
            // The stored context need not be an Activity, and starting an activity from a
            // non-Activity context requires NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(args);
            // The dialog is queued instead of started at once, so several hits arriving together
            // are shown one after another.
            DialogQueue.getInstance(context).enqueue(intent);
        }

    }

    /**
     * 通知表示
     */
    @SuppressWarnings("deprecation")
    private void showNotification(Bundle args, ContentType target) {
        // -1 marks a missing resource id, matching the defaults passed to getInt below.
        int titleId = -1;
        int messageId = -1;
        String summary;
        Transition nextTransition;
        int contentId;
        Intent intent = new Intent();

        titleId = args.getInt(ExtraKey.TITLE.toString(), -1);
        messageId = args.getInt(ExtraKey.MESSAGE.toString(), -1);
        summary = args.getString(ExtraKey.CONTENTS_TITLE.toString());
        nextTransition = Transition.fromString(args.getString(ExtraKey.TRANSITION.toString()));
        contentId = args.getInt(ExtraKey.CONTENTS_ID.toString(), -1);

        // Any other transition keeps the blank Intent created above as the notification's target.
        switch (nextTransition) {
            case BEACON_CONTENTS: {
                String url = args.getString(ExtraKey.CONTENTS_URL.toString());
                String contentsTitle = args.getString(ExtraKey.CONTENTS_TITLE.toString());
                intent = new Intent(context, BeaconContentsActivity.class);
                intent.putExtra(BeaconContentsActivity.BeaconExtra.URL.toString(), url);
                intent.putExtra(BeaconContentsActivity.BeaconExtra.TITLE.toString(), contentsTitle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            }
            case COUPON_LIST: {
                intent = new Intent(context, MainActivity.class);
                intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_COUPON_LIST);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            }
            case FAV_PRODUCT_LIST: {
                intent = new Intent(context, MainActivity.class);
                intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_FAV_PRODUCT_LIST);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            }
            default:
                break;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.notify_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notify_icon));
        // Title priority is the TITLE resource, then the content name, then none. A default-case
        // beacon content has no TITLE, so its name is used.
        if (titleId != -1) {
            builder.setContentTitle(context.getString(titleId));
        } else if (!StringUtils.isEmpty(summary)) {
            builder.setContentTitle(summary);
        }
        // Only the coupon and store-in arguments carry a MESSAGE, so only those notifications have
        // body text.
        if (messageId != -1) {
            builder.setContentText(context.getString(messageId));
        }
        // The notification is removed once the user taps it.
        builder.setAutoCancel(true);

        // The request code is the content type's ordinal. FLAG_UPDATE_CURRENT puts this hit's
        // extras into a matching earlier PendingIntent, so each notification opens its own URL.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, target.ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is also the content type's ordinal. A second hit of the same type
        // replaces the earlier notification, while hits of different types appear side by side.
        manager.notify(target.ordinal(), builder.build());

    }


    @Override
    public void confirmSettingGPS() {

    }

    @Override
    public void confirmUserRecoverGPS(int gpsFlg) {

    }

    @Override
    public void didMessage(String state, String log) {

    }

    /**
     * シングルトンのためデフォルトコンストラクタを封殺。
     */
    private CouponRepository() {
    }

    /**
     * Both maps start empty, never null, so the callbacks can iterate them without a null check.
     */
    private CouponRepository(Context context) {
        this.context = context;
        profileListeners = new HashMap<>();
        couponListeners = new HashMap<>();
    }

    /**
     * Only the first call creates the instance. Later calls return it and ignore their context
     * argument.
     */
    public static CouponRepository getInstance(Context context) {
        if (instance == null) {
            instance = new CouponRepository(context);
        }
        return instance;
    }

    /**
     * A key can't be registered twice; the second call throws. Callers must call
     * removeProfileListener before registering the same key again.
     */
    public void addProfileListener(String key, ProfileListener listener) throws RegistrationException {
        if (profileListeners.containsKey(key)) {
            throw new RegistrationException();
        } else {
            profileListeners.put(key, listener);
        }
    }

    /**
     * Same duplicate-key rule as addProfileListener, applied to the coupon map.
     */
    public void addCouponListener(String key, CouponCallback listener) throws RegistrationException {
        if (couponListeners.containsKey(key)) {
            throw new RegistrationException();
        } else {
            couponListeners.put(key, listener);
        }
    }

    /**
     * Removing a key that was never registered does nothing.
     */
    public void removeProfileListener(String key) {
        profileListeners.remove(key);
    }

    public void removeCouponListener(String key) {
        couponListeners.remove(key);
    }

    /**
     * onAttributeError is called when getDeviceInfo or getAttributeList fails. onChoicesReceived
     * comes from didAttributeList and onProfileReceived from didDeviceInfo. onUpdateSuccess and
     * onUpdateError report updateDeviceInfo.
     */
    public interface ProfileListener {
        void onAttributeError(String message);

        void onChoicesReceived(ProfileChoices choices);

        void onProfileReceived(Profile profile);

        void onUpdateSuccess();

        void onUpdateError(String message);
    }

    public interface CouponCallback {
        /**
         * Called only when didContentList receives a non-empty result; the list holds only type-1
         * contents.
         */
        void onCouponsLoaded(List<Coupon> coupons);
    }

    /**
     * This is a non-static inner class, so each instance is tied to the repository. It is thrown
     * only by the two add methods.
     */
    public class RegistrationException extends Exception {
        public RegistrationException() {
            super("指定されたキーは既に登録済みです。removeListnerで削除してください。");
        }
    }

}

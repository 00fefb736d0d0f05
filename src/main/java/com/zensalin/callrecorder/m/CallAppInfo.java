/*
 * Lists call screens of messaging apps as a static table of CallAppInfo entries. Each entry is
 * built from a display name, a package id, one or two activity component names and twelve resource
 * ids for views on that screen. The constructor keeps only the display name in appName, so what
 * the table exposes is ten objects and their names. Entries that share a name stand for different
 * activities of the same package, and a null slot means no view id is given for that role.
 */
package com.zensalin.callrecorder.m;

/**
 * Instances come only from the single constructor below. Because appName is public and the apps
 * array is public and static, any code can read or replace entries in place.
 */
public class CallAppInfo {
    /**
     * This holds the first constructor argument as given. Three names each appear in two entries
     * of apps, so the name alone does not tell those entries apart.
     */
    public String appName;

    /**
     * Each entry gives its name, its package, and its activity as package/class, where a leading
     * dot is relative to the package as in Android's flattened ComponentName form. Then come an
     * optional second activity, which only one entry supplies, and four audio ids (calling,
     * answer, decline, end). Last are six video ids: calling, answer, decline, end,
     * switch-to-audio and last-video. Ids use the package:id/name resource form. The first two
     * entries differ only in activity class. One entry leaves all twelve ids null, one fills only
     * the video six, and one fills only the audio four.
     */
    public static CallAppInfo[] apps = new CallAppInfo[]{
            new CallAppInfo("facebook",
                    "com.facebook.orca",
                    "com.facebook.orca/com.facebook.rtc.activities.WebrtcIncallActivity",
                    null,
                    "com.facebook.orca:id/contact_display_name",
                    "com.facebook.orca:id/answer_audio_call_button",
                    "com.facebook.orca:id/decline_call_button",
                    "com.facebook.orca:id/end_call_button",

                    "com.facebook.orca:id/minimize_button",
                    "com.facebook.orca:id/answer_video_call_button",
                    "com.facebook.orca:id/decline_call_button",
                    "com.facebook.orca:id/end_call_button",
                    "com.facebook.orca:id/incall_switch_camera",
                    "com.facebook.orca:id/answer_video_call_button"
            ),

            new CallAppInfo("facebook",
                    "com.facebook.orca",
                    "com.facebook.orca/com.facebook.rtc.activities.WebrtcIncallFragmentHostActivity",
                    null,
                    "com.facebook.orca:id/contact_display_name",
                    "com.facebook.orca:id/answer_audio_call_button",
                    "com.facebook.orca:id/decline_call_button",
                    "com.facebook.orca:id/end_call_button",

                    "com.facebook.orca:id/minimize_button",
                    "com.facebook.orca:id/answer_video_call_button",
                    "com.facebook.orca:id/decline_call_button",
                    "com.facebook.orca:id/end_call_button",
                    "com.facebook.orca:id/incall_switch_camera",
                    "com.facebook.orca:id/answer_video_call_button"
            ),

            new CallAppInfo("skype",
                    "com.skype.raider",

                    "com.skype.raider/com.skype.android.app.calling.CallActivity",
                    "com.skype.raider/com.skype.android.app.calling.PreCallActivity",
                    "com.skype.raider:id/connect_callee_text",
                    "com.skype.raider:id/accept_button",
                    "com.skype.raider:id/decline_button",
                    "com.skype.raider:id/call_end_button",

                    "com.skype.raider:id/connect_callee_text",
                    "com.skype.raider:id/accept_video_button",
                    "com.skype.raider:id/decline_button",
                    "com.skype.raider:id/call_end_button",
                    "com.skype.raider:id/video_view_container",
                    "com.skype.raider:id/video_view_container"
            ),

            new CallAppInfo("viber",
                    "com.viber.voip",
                    "com.viber.voip/.phone.PhoneFragmentActivity",
                    null,
                    "com.viber.voip:id/phone_caller_name",
                    "com.viber.voip:id/phone_answer",
                    null,
                    "com.viber.voip:id/phone_end_call",

                    "com.viber.voip:id/name",
                    "com.viber.voip:id/phone_answer",
                    null,
                    "com.viber.voip:id/phone_end_call",
                    "com.viber.voip:id/video_content",
                    null
            ),

            new CallAppInfo("whatsapp",
                    "com.whatsapp",
                    "com.whatsapp/.VoipActivity",
                    null,
                    "com.whatsapp:id/name",
                    "com.whatsapp:id/reject_with_message",
                    "com.whatsapp:id/reject_with_message",
                    "com.whatsapp:id/end_call_btn",

                    "com.whatsapp:id/name",
                    "com.whatsapp:id/reject_with_message",
                    "com.whatsapp:id/reject_with_message",
                    "com.whatsapp:id/end_call_btn",
                    "com.whatsapp:id/video_full",
                    "com.whatsapp:id/video_full"
            ),

            new CallAppInfo("whatsapp",
                    "com.whatsapp",
                    "com.whatsapp/.voipcalling.VoipActivityV2",
                    null,
                    "com.whatsapp:id/name",
                    "com.whatsapp:id/accept_incoming_call_view",
                    "com.whatsapp:id/decline_incoming_call_view",
                    "com.whatsapp:id/end_call_btn",

                    "com.whatsapp:id/name",
                    "com.whatsapp:id/accept_incoming_call_view",
                    "com.whatsapp:id/decline_incoming_call_view",
                    "com.whatsapp:id/end_call_btn",
                    "com.whatsapp:id/video_call_status",
                    "com.whatsapp:id/video_call_status"
            ),

            new CallAppInfo("zalo",
                    "com.zing.zalo",
                    "com.zing.zalo/zm.voip.ui.incall.ZmInCallActivity",
                    null,
                    "com.zing.zalo:id/contact_name_display_name",
                    "com.zing.zalo:id/iv_in_call_answer",
                    "com.zing.zalo:id/iv_in_call_decline",
                    "com.zing.zalo:id/iv_in_call_end_call",

                    "com.zing.zalo:id/contact_name_display_name",
                    "com.zing.zalo:id/iv_in_call_answer",
                    "com.zing.zalo:id/iv_in_call_decline",
                    "com.zing.zalo:id/iv_in_call_end_call",
                    "com.zing.zalo:id/iv_incall_control_switch_camera",
                    null
            ),

            new CallAppInfo("Lite",
                    "com.facebook.mlite",
                    "com.facebook.mlite/.rtc.view.CallActivity",
                    null,
                    null, null, null, null,
                    null, null, null, null, null, null
            ),

            new CallAppInfo("IMO",
                    "com.imo.android.imoim",
                    "com.imo.android.imoim/.av.ui.AVActivity",
                    null,
                    null, null, null, null,
                    "com.imo.android.imoim:id/text_view_name_outgoing",
                    "com.imo.android.imoim:id/button_accept",
                    "com.imo.android.imoim:id/button_decline",
                    "com.imo.android.imoim:id/button_cancel",
                    "com.imo.android.imoim:id/button_cancel",
                    "com.imo.android.imoim:id/button_accept"
            ),

            new CallAppInfo("IMO",
                    "com.imo.android.imoim",
                    "com.imo.android.imoim/.av.ui.AudioActivity",
                    null,
                    "com.imo.android.imoim:id/text_view_name_outgoing",
                    "com.imo.android.imoim:id/button_accept",
                    "com.imo.android.imoim:id/button_decline",
                    "com.imo.android.imoim:id/button_cancel",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            )
    };


    // Only the app name is kept; the remaining values are accepted but not stored.
    public CallAppInfo(String appName,
                        String appID,
                        String classNameVoipActivity,
                        String particularClassName,
                        String viewCallingFromName,
                        String viewAnswerCallAudio,
                        String viewDeclineCallAudio,
                        String viewEndCallAudio,
                        String viewCallingVideo,
                        String viewAnswerCallVideo,
                        String viewDeclineCallVideo,
                        String viewEndCallVideo,
                        String viewSwitchToAudio,
                        String viewLastVideo) {
        // No argument is validated, so a null appName is stored as null.
        this.appName = appName;
    }
}

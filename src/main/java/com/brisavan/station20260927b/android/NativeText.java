/*
 * Translates the app's fixed Chinese interface and error strings into English when the user's
 * language preference asks for it, and builds a few strings that carry numbers or names in either
 * language. The translate method looks up the exact Chinese text in the ENGLISH table and is the
 * base for the others: text reads the preference through LanguagePreferences, error and reply use
 * it to rewrite JSON error replies, and notes, selectionLimit, friendRequest and voice choose
 * their wording from the same preference. systemNotice is separate: it does not read the
 * preference, and it rebuilds English wording for some system notices from their structured
 * fields. The one shared state is the ENGLISH map, built once when the class loads and read-only
 * afterwards.
 */
package com.brisavan.station20260927b.android;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class NativeText {
    /**
     * Keys must equal the Chinese source text exactly, including full-width punctuation, spaces
     * and embedded newlines; if any character differs there is no match, and the Chinese text is
     * returned unchanged.
     */
    static final Map<String, String> ENGLISH;
    static {
        // If a key were put twice, the later value would replace the earlier one; lookups do not
        // depend on insertion order.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("该信息为阅后即焚信息", "This is a disappearing message.");
        map.put("登录类别与当前会话不匹配，请重新登录", "The login class does not match this session. Please sign in again.");
        map.put("当前会话已失效，请主动登录", "This session is no longer active. Please sign in explicitly.");
        map.put("登录类别或设备声明无效", "The login class or device declaration is invalid.");
        map.put("连接失败，请重试", "Connection failed. Please try again.");
        map.put("验证码信息无效", "Invalid verification code information.");
        map.put("最多可添加 10 个号码，请先移除一个已保存号码", "You can save up to 10 numbers. Remove a saved number first.");
        map.put("登录凭据无效，请重新登录", "Your login credentials are invalid. Please log in again.");
        map.put("账号资料无效", "Invalid account details.");
        map.put("请输入有效 NICQ 号码和密码", "Enter a valid NICQ number and password.");
        map.put("登录号码不匹配", "The login number does not match.");
        map.put("请先添加这个号码", "Add this number first.");
        map.put("旧登录凭据已失效，请验证一次密码", "Your saved login credentials have expired. Verify your password once.");
        map.put("未知账号操作", "Unknown account operation.");
        map.put("更新信息无效", "Invalid update information.");
        map.put("无法保存更新要求，请重试", "Could not save the update requirement. Please try again.");
        map.put("当前已是最新版本", "You have the latest version.");
        map.put("暂时无法检查更新，请重试或退出 NICQ。", "Could not check for updates. Try again or quit NICQ.");
        map.put("本次未能检查更新；可在设置中手动重试。", "Could not check for updates this time. You can try again in Settings.");
        map.put("更新检查失败", "Update check failed.");
        map.put("更新信息过大", "Update information is too large.");
        map.put("NICQ\n\n暂时无法连接\n\n请检查平板的网络连接，再试一次。", "NICQ\n\nTemporarily unable to connect\n\nCheck your tablet’s network connection and try again.");
        map.put("重新连接 NICQ", "Reconnect NICQ");
        map.put("正在打开 NICQ", "Opening NICQ");
        map.put("重新检查更新", "Check for updates again");
        map.put("退出 NICQ", "Quit NICQ");
        map.put("必须更新 NICQ\n\n当前版本需要更新后才能继续使用。", "NICQ update required\n\nUpdate this version before continuing.");
        map.put("必须更新 NICQ", "NICQ update required");
        map.put("更新NICQ", "Update NICQ");
        map.put("当前版本需要更新后才能继续使用。", "You need to update before continuing to use NICQ.");
        map.put("正在检查更新", "Checking for updates");
        map.put("正在检查是否有可用更新…", "Checking for available updates…");
        map.put("关闭更新提示", "Close update notice");
        map.put("更新内容", "What’s new");
        map.put("可滚动的更新说明", "Scrollable release notes");
        map.put("下载进度", "Download progress");
        map.put("下载完成后将进行安装包校验。", "The installation package will be verified after downloading.");
        map.put("正在校验安装包…", "Verifying the package…");
        map.put("正在取消…", "Cancelling…");
        map.put("正在检查…", "Checking…");
        map.put("正在下载…", "Downloading…");
        map.put("立即更新", "Update now");
        map.put("重试检查更新", "Retry update check");
        map.put("发现 NICQ 新版本", "A new NICQ version is available");
        // Both key and value end in a space, so only this exact fragment matches; a longer string
        // that begins with it is not found by the exact lookup in translate.
        map.put("版本 ", "Version ");
        map.put("暂不更新", "Not now");
        map.put("无法读取当前安装版本", "Could not read the installed version.");
        map.put("正在下载更新", "An update is being downloaded.");
        map.put("正在下载 NICQ 更新", "Downloading NICQ update");
        map.put("取消", "Cancel");
        map.put("无法下载更新", "Could not download the update.");
        map.put("已取消更新", "Update cancelled.");
        map.put("安装包大小不匹配", "The installer size does not match.");
        map.put("安装包完整性校验失败", "The installer integrity check failed.");
        map.put("不是 NICQ 正式更新包", "This is not an official NICQ update package.");
        map.put("安装包签名不匹配", "The installer signature does not match.");
        map.put("无法保存更新", "Could not save the update.");
        map.put("更新下载失败", "Update download failed.");
        map.put("无法更新，请重试", "Could not update. Please try again.");
        map.put("请允许 NICQ 安装应用更新，然后返回", "Allow NICQ to install app updates, then return here.");
        map.put("无法打开系统安装程序，请稍后重试", "Could not open the system installer. Please try again later.");
        map.put("更新安装包已失效，请重新下载", "The update package is no longer valid. Download it again.");
        map.put("更新要求已变化，请重新检查更新", "The update requirement changed. Check for updates again.");
        map.put("该更新版本已安装，请重新检查更新", "This update version is already installed. Check for updates again.");
        map.put("更新安装状态已失效，请重新打开 NICQ 后重试", "The installation state expired. Reopen NICQ and try again.");
        map.put("未允许安装更新，请允许后再试", "Installation permission was not granted. Allow updates and try again.");
        map.put("安装未完成，当前版本尚未更新；请重试系统安装", "Installation did not complete. The current version has not changed. Try the system installer again.");
        map.put("NICQ 更新已安装", "The NICQ update is installed.");
        map.put("更新已安装，但仍需安装更新版本才能继续", "The update is installed, but a newer version is still required to continue.");
        map.put("已取消安装更新，当前版本尚未更新", "Update installation was cancelled. The current version has not changed.");
        map.put("无法确认安装结果，请重新打开 NICQ 检查", "The installation result could not be confirmed. Reopen NICQ to check.");
        map.put("账号操作无效", "Invalid account operation.");
        map.put("登录状态已改变，请重试", "Your login status has changed. Please try again.");
        map.put("登录状态已改变，请重新选择号码", "Your login status has changed. Select the number again.");
        map.put("切换失败，请重试", "Could not switch numbers. Please try again.");
        map.put("账号操作较多，请稍后重试", "Too many account operations. Please try again later.");
        map.put("图片过大", "The image is too large.");
        map.put("图片操作无效", "Invalid image operation.");
        map.put("图片格式无效", "Invalid image format.");
        map.put("图片尺寸无效", "Invalid image dimensions.");
        map.put("无法创建相册图片", "Could not create the image in Photos.");
        map.put("无法保存图片", "Could not save the image.");
        map.put("无法完成保存", "Could not finish saving.");
        map.put("无法保存图片，请检查相册空间后重试", "Could not save the image. Check available photo storage and try again.");
        map.put("通知操作过大", "The notification operation is too large.");
        map.put("账号已切换", "The account has been switched.");
        map.put("通知内容过长", "The notification content is too long.");
        map.put("未知通知操作", "Unknown notification operation.");
        map.put("没有可以打开链接的浏览器", "No browser is available to open the link.");
        map.put("请先完成客户端更新", "Complete the client update first.");
        map.put("无法打开系统相机", "Could not open the system camera.");
        map.put("无法打开系统文件选择器", "Could not open the system file picker.");
        map.put("NICQ\n\n界面加载失败\n\n请重试；若仍无法打开，请更新客户端。", "NICQ\n\nCould not load the interface\n\nTry again. If it still does not open, update the client.");
        map.put("请在聊天中接受文件直传邀请", "Accept the direct file transfer invitation in the chat.");
        map.put("无效文件操作", "Invalid file operation.");
        map.put("请先完成当前文件选择或传输", "Finish the current file selection or transfer first.");
        map.put("文件超过大小限制", "The file exceeds the size limit.");
        map.put("文件接收会话已结束", "The file receiving session has ended.");
        map.put("文件分块过大", "The file chunk is too large.");
        map.put("文件长度校验失败", "The file length check failed.");
        map.put("文件完整性校验失败", "The file integrity check failed.");
        map.put("无法保存文件", "Could not save the file.");
        // This entry is also read by the prefix branch in translate, so its English value ends in
        // ": " to leave room for the translated reason that follows it.
        map.put("文件保存失败：", "File save failed: ");
        map.put("导出失败，请减少已加载记录后重试", "Export failed. Load fewer records and try again.");
        map.put("记录过大或导出失败，请分批导出", "The records are too large or export failed. Export them in smaller batches.");
        map.put("NICQ-聊天记录-", "NICQ-Chat-History-");
        map.put("无法导出记录，请重试", "Could not export the records. Please try again.");
        map.put("登录状态已变化，请重新选择", "Your login status has changed. Select again.");
        map.put("选择操作次数过多，请重新打开应用", "Too many selection operations. Reopen the app.");
        map.put("已取消选择保存位置", "Choosing a save location was cancelled.");
        map.put("无法准备保存文件", "Could not prepare the file for saving.");
        map.put("聊天记录已保存", "Chat history saved.");
        map.put("保存失败，请重新选择位置", "Could not save. Choose another location.");
        map.put("媒体内容过大", "The media content is too large.");
        map.put("请在应用内录音", "Record audio while the app is open.");
        map.put("请先允许麦克风权限", "Allow microphone access first.");
        map.put("正在录音", "Recording is in progress.");
        map.put("语音格式不正确", "Invalid voice message format.");
        map.put("语音过大", "The voice message is too large.");
        map.put("语音播放失败", "Voice playback failed.");
        map.put("未知媒体操作", "Unknown media operation.");
        map.put("无法使用麦克风或播放语音", "Could not use the microphone or play the voice message.");
        map.put("录音时间太短，请重新录制", "The recording is too short. Record again.");
        map.put("录音过大", "The recording is too large.");
        map.put("录音失败，请重试", "Recording failed. Please try again.");
        map.put("无法确认本机接收记录", "Could not confirm the local receipt record.");
        map.put("无效未读号码", "Invalid unread-message number.");
        map.put("无效申请号码", "Invalid friend-request number.");
        map.put("无效申请编号", "Invalid request identifier.");
        map.put("后台消息接收", "Background message reception");
        map.put("新消息（有声音）", "New messages (sound)");
        map.put("新消息（静音）", "New messages (silent)");
        map.put("好友消息、语音、图片和好友申请", "Contact messages, voice messages, images and friend requests");
        map.put("登录状态尚未就绪", "The login session is not ready yet.");
        map.put("无效账号", "Invalid account.");
        map.put("无法保存消息", "Could not save the message.");
        map.put("无效消息编号", "Invalid message identifier.");
        map.put("无法迁移本机记录", "Could not migrate the local record.");
        map.put("无法删除本机记录", "Could not delete the local record.");
        map.put("无法确认本机记录", "Could not confirm the local record.");
        map.put("内容过大", "The content is too large.");
        map.put("接收暂不可用", "Receiving is temporarily unavailable.");
        map.put("登录已失效", "The login session has expired.");
        map.put("新的好友申请", "New friend request");
        map.put("NICQ 用户", "NICQ user");
        map.put("本机消息地址错误", "Invalid local message destination.");
        map.put("消息地址错误", "Invalid message destination.");
        map.put("通知格式不正确，暂未签收", "The notification format is invalid. Receipt has not been acknowledged.");
        map.put("消息过大", "The message is too large.");
        map.put("[视频]", "[Video]");
        map.put("[图片]", "[Image]");
        map.put("系统消息", "System messages");
        map.put("好友", "Contact");
        map.put("接收已添加号码的消息", "Receiving messages for saved numbers");
        map.put("无法保存语言设置，请重试", "Could not save your language preference. Please try again.");
        map.put("语言选项无效", "Invalid language option.");
        map.put("语言操作无效", "Invalid language operation.");
        map.put("跟随系统", "Follow system");
        map.put("语言 / Language", "Language / 语言");
        // Wrapping the map keeps callers from adding or changing entries after the static block
        // has run.
        ENGLISH = Collections.unmodifiableMap(map);
    }

    /**
     * A null value gives an empty string, and Chinese mode returns the input as it is. English
     * mode tries an exact table match first and then the file-save prefix. For example,
     * "文件保存失败：无法保存文件" becomes "File save failed: " + translate("无法保存文件") = "File save failed:
     * Could not save the file.". If the reason is not in the table, it stays in Chinese after the
     * translated prefix.
     */
    static String translate(String value, boolean english) {
        if (value == null) return "";
        if (!english) return value;
        String translated = ENGLISH.get(value);
        if (translated != null) return translated;
        // The file-save failure prefix is followed by a separately translatable reason.
        String fileFailure = "文件保存失败：";
        // The bare prefix on its own already matched in the exact lookup above, so this branch
        // only sees longer strings. The recursion ends because each call works on a shorter
        // substring.
        if (value.startsWith(fileFailure)) {
            // The get cannot return null here because the prefix is a key in the table.
            return ENGLISH.get(fileFailure) + translate(value.substring(fileFailure.length()), true);
        }
        return value;
    }

    /**
     * The preference is read again on every call, so a language change takes effect on the next
     * string without any cached state here.
     */
    static String text(Context context, String value) {
        return translate(value, LanguagePreferences.get(context).english());
    }

    /**
     * The object passed in is changed in place and the same instance is returned. rawMessage keeps
     * the original text and displayMessage holds the localized text. For example,
     * {"type":"error","message":"连接失败，请重试"} in English mode gains displayMessage "Connection
     * failed. Please try again.". Any exception is swallowed, so a null reply comes back as null,
     * and a failure after the first put leaves rawMessage without displayMessage.
     */
    static JSONObject error(Context context, JSONObject reply) {
        try {
            // An "error" field takes precedence even when its value is not a string; in that case
            // the check below fails, "message" is never considered, and nothing is added.
            String key = reply.has("error") ? "error" : ("error".equals(reply.optString("type")) ? "message" : null);
            if (key != null && reply.opt(key) instanceof String) {
                String raw = reply.getString(key);
                reply.put("rawMessage", raw)
                     .put("displayMessage", text(context, raw));
            }
        } catch (Exception ignored) { }
        return reply;
    }

    /**
     * Parses raw as a JSON object, adds the fields through error, then serializes it again, so key
     * order and escaping may differ from the input. Text that is not a JSON object, such as an
     * array or malformed input, is returned unchanged.
     */
    static String reply(Context context, String raw) {
        try {
            return error(context, new JSONObject(raw)).toString();
        } catch (Exception ignored) {
            return raw;
        }
    }

    /**
     * English notes are used only when English is selected and notes_en is a non-empty string.
     * Otherwise the Chinese notes are returned, or "" if that field is missing.
     */
    static String notes(Context context, JSONObject release) {
        // The instanceof check excludes numbers, booleans and JSON null, which optString would
        // otherwise turn into text.
        if (LanguagePreferences.get(context).english() && release.opt("notes_en") instanceof String
            && !release.optString("notes_en").isEmpty()) {
            return release.optString("notes_en");
        }
        return release.optString("notes");
    }

    /**
     * For a limit of 20, English gives "Select up to 20 items at a time. Please select again.";
     * the limit is placed into the text and not checked.
     */
    static String selectionLimit(Context context, int limit) {
        if (LanguagePreferences.get(context).english()) {
            return "Select up to " + limit + " items at a time. Please select again.";
        }
        return "每次最多选择 " + limit + " 项，请重新选择";
    }

    /**
     * The name "Ann" with number 12345 gives "Ann(12345) wants to add you as a friend" in English.
     * A null name is rendered as the text "null" by string concatenation.
     */
    static String friendRequest(Context context, String name, long number) {
        return name + "(" + number + ")"
            + (LanguagePreferences.get(context).english() ? " wants to add you as a friend" : " 请求添加你为好友");
    }

    /**
     * Only exactly 1 uses the singular, so 0 gives "[Voice message] 0 seconds"; the Chinese form
     * has no plural and shows "[语音] 0秒".
     */
    static String voice(Context context, long seconds) {
        if (LanguagePreferences.get(context).english()) {
            return "[Voice message] " + seconds + (seconds == 1 ? " second" : " seconds");
        }
        return "[语音] " + seconds + "秒";
    }

    static String systemNotice(JSONObject notice, boolean directSystemNotice) {
        String text = notice.optString("text");
        // The stored text is returned unchanged unless the caller asks for direct handling and
        // NoticeService accepts the notice for its "to" number. A missing "to" is passed as 0.
        if (!directSystemNotice || !NoticeService.validSystemNotice(notice, notice.optLong("to"))) return text;
        // A missing "from" appears as 0 and a missing "from_name" as empty, giving "(0)".
        final String sender = notice.optString("from_name") + "(" + notice.optLong("from") + ")";
        String subtype = notice.optString("subtype");
        if ("friend_rejected".equals(subtype)) {
            String reason = notice.optString("note");
            // The note is added on its own line only when it is non-empty.
            return sender + " declined your friend request." + (reason.isEmpty() ? "" : "\nNote: " + reason);
        }
        // Rejections are handled above without market data, so a missing market object only
        // affects the market subtypes, which then fall back to the stored text.
        JSONObject market = notice.optJSONObject("market");
        if (market == null) return text;
        String title = market.optString("listing_title");
        // amount_minor is read as hundredths: 12345 becomes "123.45", 0 or a missing value becomes
        // "0.00", and -5 becomes "-0.05". toPlainString keeps the result out of exponent notation.
        String amount = BigDecimal.valueOf(market.optLong("amount_minor"), 2).toPlainString();
        if ("market_offer_received".equals(subtype)) {
            return sender + " offered " + amount + " NB for “" + title + "”.";
        }
        if ("market_offer_accepted".equals(subtype)) {
            return sender + " accepted your offer of " + amount + " NB for “" + title
                + "”. Pay within 12 hours of acceptance; the item goes to the first successful payment.";
        }
        if ("market_order_paid".equals(subtype)) {
            return sender + " paid and froze " + amount + " NB for “" + title + "”. Please complete the transaction promptly.";
        }
        // Subtypes other than the three market ones fall back to the stored text, even when market
        // data is present.
        return text;
    }
}

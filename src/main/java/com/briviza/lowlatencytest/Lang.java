/*
 * Translates the app's visible English text into Arabic when Arabic is chosen, and keeps that
 * choice stored and applied to contexts and windows. The language flag comes from a private
 * SharedPreferences file through load or set, and t then routes every string through arabicOf only
 * while that flag is on. arabicOf tries four things in order: an exact-match table filled by the
 * static block, three regular expressions for messages that carry a number or a name, and a list
 * of English prefixes whose variable tail is kept. Text that none of these match is returned
 * unchanged in English. wrap and apply set the locale and the text direction, so views also flip
 * to right-to-left.
 */
package com.briviza.lowlatencytest;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * English/Arabic visible strings.
 */
public final class Lang {
    /**
     * Exact English-to-Arabic table that the static block fills at class initialisation. Keys are
     * whole strings, so case, punctuation, trailing periods and embedded newlines must all match.
     * For example "Save" and "SAVE" need separate entries. A key added twice keeps only the last
     * value.
     */
    private static final Map<String, String> AR = new HashMap<>();
    /**
     * Pairs of English prefix and Arabic prefix for messages that end in a value, such as a name
     * or a folder. The first pair whose English prefix matches wins, and the remainder of the
     * string is appended untouched. For example "Connected: Office" becomes the Arabic "Connected:
     * " prefix followed by "Office". A new prefix that begins with an existing one must go above
     * it, or the shorter one will take its strings.
     */
    private static final String[][] STARTS = {
            {"Password for ", "كلمة مرور "},
            {"Forget ", "نسيان "},
            {"Paired with ", "تم الاقتران مع "},
            {"Connecting to ", "جارٍ الاتصال بـ "},
            {"Switching the picture to ", "جارٍ تغيير الصورة إلى "},
            {"Ready: your PC is sharing one program: ", "جاهز: حاسوبك يبث برنامجاً واحداً: "},
            {"In use by ", "مشغول الآن، متصل به: "},
            {"Connected by USB cable: ", "متصل بكابل USB: "},
            {"Connected through the internet: ", "متصل عبر الإنترنت: "},
            {"Connected: ", "متصل: "},
            {"Received files go to: ", "تُحفظ الملفات المستلمة في: "},
            {"Request from ", "طلب من "}
    };

    /**
     * matches() needs the whole string to fit, so a value such as "Wrong password. Wait 30 seconds
     * before trying again." gives group 1 = "30". The same message with any extra text does not
     * match and drops to the prefix list.
     */
    private static final Pattern WRONG = Pattern.compile("Wrong password\\. Wait (\\d+) seconds before trying again\\.");
    /**
     * Same whole-string rule as WRONG. "Too many wrong tries. Wait 120 seconds." gives group 1 =
     * "120", which arabicOf copies into the Arabic sentence.
     */
    private static final Pattern TRIES = Pattern.compile("Too many wrong tries\\. Wait (\\d+) seconds\\.");
    /**
     * The greedy (.+) takes everything between "Paired with " and the final ". Press Connect.", so
     * a name that contains dots stays whole. This check runs before the STARTS list, which also
     * holds a "Paired with " prefix. Without that order, the English " Press Connect." tail would
     * be left inside the Arabic result.
     */
    private static final Pattern PAIRED_OK = Pattern.compile("Paired with (.+)\\. Press Connect\\.");

    /**
     * Name of the private preferences file. The only key written to it is "arabic".
     */
    private static final String PREFS = "briviza-language";
    /**
     * Process-wide language flag read by t, arabicOf's callers, wrap and apply. It is false until
     * load or set runs, so text stays English before then.
     */
    private static boolean arabic;

    /**
     * Private constructor, because all members are static.
     */
    private Lang() {
    }

    /**
     * Returns the in-memory flag only. It does not read preferences, so it reflects the last load
     * or set.
     */
    public static boolean arabic() {
        return arabic;
    }

    /**
     * Restores the stored choice. When nothing has been saved yet, the default is true only if the
     * device's default locale language is "ar". After that, the stored value wins over the device
     * language.
     */
    public static void load(Context context) {
        arabic = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("arabic", "ar".equals(Locale.getDefault().getLanguage()));
    }

    /**
     * Changes the choice for the running process and persists it. Already-created contexts and
     * resources keep their old locale until wrap or apply is used again.
     */
    public static void set(Context context, boolean isArabic) {
        // The flag is set before the write, so t gives the new language at once. apply() then
        // writes to disk asynchronously.
        arabic = isArabic;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("arabic", isArabic).apply();
    }

    /**
     * Builds a new Context whose configuration carries the stored language and a matching layout
     * direction. It re-reads the preference first, so it never depends on an earlier load call.
     * The context passed in is left unchanged; only the returned one uses the new locale.
     */
    public static Context wrap(Context context) {
        load(context);
        // Copies the existing configuration, so only the locale and direction change. Density,
        // orientation and the other fields are kept from the source context.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // Only two outcomes exist: plain "ar" with no region, or English. No other device locale
        // is ever forwarded.
        configuration.setLocale(arabic ? new Locale("ar") : Locale.ENGLISH);
        // setLocale has already stored the locale in the configuration.locale field, so the
        // direction is taken from it. For "ar" that gives right-to-left, and for English
        // left-to-right.
        configuration.setLayoutDirection(configuration.locale);
        // createConfigurationContext returns a fresh context and leaves the original's resources
        // as they were.
        return context.createConfigurationContext(configuration);
    }

    /**
     * Applies the current language to the application resources and sets the
     * window's layout direction to match it.
     */
    public static void apply(Activity activity) {
        // Uses the in-memory flag as it stands and does not call load. A caller that needs the
        // stored value must load or set first.
        Locale locale = arabic ? new Locale("ar") : Locale.ENGLISH;
        // Updates the application's Resources, not the activity's own, so strings fetched through
        // the application context follow the language too.
        Resources resources = activity.getApplicationContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // Mirrors the direction that wrap sets, so resource lookups that depend on RTL and LTR
        // agree with the chosen language.
        configuration.setLayoutDirection(locale);
        // updateConfiguration changes these Resources in place. The display metrics are passed
        // through unchanged so that only the locale and direction move.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // The direction is forced on the window's root view as well. That way views already
        // inflated in this activity flip without waiting for a new configuration.
        activity.getWindow().getDecorView().setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Main entry point for visible text. Null gives back null, and any other CharSequence is
     * reduced to a String with toString(), so spans on styled text are not kept. In English mode
     * the string is returned exactly as given. In Arabic mode it goes through arabicOf.
     */
    public static String t(CharSequence value) {
        if (value == null) return null;
        String source = value.toString();
        // Strings that arabicOf cannot match come back in English, so a missing table entry shows
        // English text rather than failing.
        return arabic ? arabicOf(source) : source;
    }

    /**
     * Package-private and independent of the flag, so it always translates. The order of checks
     * matters: exact keys come first, then the three patterns, then the prefixes. For example
     * "Connecting to your PC..." is found as an exact key before the "Connecting to " prefix could
     * turn it into a half-English string.
     */
    static String arabicOf(String source) {
        // A full-string hit wins over any pattern or prefix. This is how "Forget this PC" gets its
        // own wording instead of the "Forget " prefix followed by "this PC".
        String exact = AR.get(source);
        if (exact != null) return exact;
        // A fresh Matcher is made for each call, so the shared Pattern objects carry no matching
        // state between calls.
        Matcher wrong = WRONG.matcher(source);
        // Only the digits are copied across, so the number appears in Western digits inside the
        // Arabic sentence.
        if (wrong.matches()) return "كلمة المرور خاطئة. انتظر " + wrong.group(1) + " ثانية قبل المحاولة مجددًا.";
        Matcher tries = TRIES.matcher(source);
        if (tries.matches()) return "محاولات خاطئة كثيرة. انتظر " + tries.group(1) + " ثانية.";
        Matcher paired = PAIRED_OK.matcher(source);
        // The captured name is kept as given, with the Arabic prefix in front and the Arabic
        // instruction after it.
        if (paired.matches()) return "تم الاقتران مع " + paired.group(1) + ". اضغط «اتصال».";
        // A linear scan in table order; the first prefix that matches returns at once.
        for (String[] item : STARTS) {
            // substring(item[0].length()) keeps everything after the English prefix. A string
            // equal to the prefix alone gives just the Arabic prefix.
            if (source.startsWith(item[0])) return item[1] + source.substring(item[0].length());
        }
        // The fallback is the input itself, never null. Callers can therefore show the result
        // directly.
        return source;
    }

    /**
     * Counts distinct keys in the exact table. A key added more than once counts once, so the
     * result can be lower than the number of addTranslation calls.
     */
    static int size() {
        return AR.size();
    }

    /**
     * Thin wrapper over HashMap.put. A repeated English key silently replaces the earlier Arabic
     * value.
     */
    private static void addTranslation(String en, String ar) {
        AR.put(en, ar);
    }

    static {
        // The static block runs once, when the class is first used, and after the AR and STARTS
        // field initialisers above it. Those fields must stay declared above this block, or AR
        // would still be null here. Embedded newlines in keys must match the text passed to t
        // character for character.
        addTranslation("Your PC,\nwithout boundaries", "جهازك،\nبلا حدود");
        addTranslation("Work, watch and play on your PC from this device.", "اعمل وشاهد والعب على حاسوبك من هذا الجهاز.");
        addTranslation("PAIRED", "مقترن");
        addTranslation("Your password is asked for every new session.", "تُطلب كلمة المرور في كل جلسة جديدة.");
        addTranslation("Forget this PC", "نسيان هذا الحاسوب");
        addTranslation("You will need to scan the pairing QR code on the PC again.", "ستحتاج إلى مسح رمز الاقتران على الحاسوب مجددًا.");
        addTranslation("FORGET", "نسيان");
        addTranslation("Cancel", "إلغاء");
        addTranslation("Connect your PC", "اربط حاسوبك");
        addTranslation("On your PC, open Sila Host, then Security", "على حاسوبك، افتح Sila Host ثم الأمان");
        addTranslation("Press Pair new device", "اضغط ربط جهاز جديد");
        addTranslation("Press Pair new device, then Copy link", "اضغط ربط جهاز جديد ثم نسخ الرابط");
        addTranslation("Scan its code with the button below, then approve on the PC", "امسح الرمز بالزر أدناه، ثم وافق على الحاسوب");
        addTranslation("Paste the link with the button below, then approve on the PC", "الصق الرابط بالزر أدناه، ثم وافق على الحاسوب");
        addTranslation("Scan QR code", "مسح رمز QR");
        addTranslation("The scanner could not be opened", "تعذّر فتح الماسح");
        addTranslation("Pair with a link", "الاقتران برابط");
        addTranslation("Send and receive files", "إرسال واستقبال الملفات");
        addTranslation("Settings", "الإعدادات");
        addTranslation("Report freeze", "الإبلاغ عن تجمّد");
        addTranslation("Smooth out Wi-Fi hiccups", "تنعيم تقطّعات الواي فاي");
        // Long help lines are matched whole, so changing even one character of the English text,
        // such as a number or a bracket, means this entry no longer applies. The string then shows
        // in English.
        addTranslation("Off is fastest. Light hides small stutters (up to 0.04 s later). Full hides more (up to 0.1 s later)", "الإيقاف هو الأسرع. الخفيف يخفي التقطّعات الصغيرة (تأخير حتى 0.04 ثانية). الكامل يخفي المزيد (تأخير حتى 0.1 ثانية)");
        addTranslation("Light", "خفيف");
        addTranslation("Full", "كامل");
        addTranslation("Keep Wi-Fi awake", "إبقاء الواي فاي نشطًا");
        addTranslation("Auto turns it on only on devices whose Wi-Fi falls asleep during a stream", "التلقائي يشغّله فقط على الأجهزة التي ينام فيها الواي فاي أثناء البث");
        // The same "Auto" key is added again further down with the same Arabic value, so the later
        // put leaves the result unchanged.
        addTranslation("Auto", "تلقائي");
        addTranslation("Sent to the PC. Thank you.", "أُرسل إلى الحاسوب. شكرًا لك.");
        addTranslation("Nothing to report yet.", "لا يوجد ما يُبلَّغ عنه بعد.");
        addTranslation("Advanced / diagnostics", "متقدم / التشخيص");
        addTranslation("Connect", "اتصال");
        addTranslation("Password", "كلمة المرور");
        addTranslation("OK", "حسنًا");
        addTranslation("Paste the pairing link", "الصق رابط الاقتران");
        addTranslation("On your PC: Sila Host, Security, Pair new device, Copy link.", "على حاسوبك: Sila Host، الأمان، ربط جهاز جديد، نسخ الرابط.");
        addTranslation("Pair", "اقتران");
        addTranslation("Paste and pair", "لصق واقتران");
        addTranslation("Copy the link on this device first", "انسخ الرابط على هذا الجهاز أولًا");
        addTranslation("Pairing with your PC", "الاقتران بحاسوبك");
        addTranslation("Connecting...", "جارٍ الاتصال...");
        addTranslation("Now approve this phone in Sila Host on your PC.", "الآن وافق على هذا الهاتف في Sila Host على حاسوبك.");
        addTranslation("Pairing", "الاقتران");
        addTranslation("This phone's security key could not be opened.", "تعذّر فتح مفتاح الأمان في هذا الهاتف.");
        addTranslation("On your PC, open Sila Host", "على حاسوبك، افتح Sila Host");
        addTranslation("Press Add a phone", "اضغط «إضافة هاتف»");
        addTranslation("Press Add a phone, then Copy link", "اضغط «إضافة هاتف» ثم «نسخ الرابط»");
        addTranslation("Scan its code with the button below, then press Yes on the PC", "امسح الرمز بالزر أدناه، ثم اضغط «نعم» على الحاسوب");
        addTranslation("Paste the link with the button below, then press Yes on the PC", "الصق الرابط بالزر أدناه، ثم اضغط «نعم» على الحاسوب");
        addTranslation("On your PC: Sila Host, Add a phone, Copy link.", "على حاسوبك: Sila Host، إضافة هاتف، نسخ الرابط.");
        addTranslation("This is an old pairing code. Make a new one on the PC: Sila Host, Add a phone.", "هذا رمز قديم. أنشئ رمزًا جديدًا على الحاسوب: Sila Host، إضافة هاتف.");
        addTranslation("Forgot it? On the PC: Sila Host, Security, I forgot my password.", "نسيتها؟ على الحاسوب: Sila Host، الأمان، «نسيت كلمة السر».");
        addTranslation("Too many wrong passwords. This phone is blocked. Unblock it on the PC: Sila Host, Security.", "كلمات مرور خاطئة كثيرة. هذا الهاتف محظور. ألغِ الحظر من الحاسوب: Sila Host، الأمان.");
        // Blank lines written as "\n\n" are part of the key. The English caller must use the same
        // line breaks, or the lookup misses and falls back to English.
        addTranslation("No folder on the PC is shared with this phone yet.\n\nOn the PC: open Sila Host, then Security, and press Share my main folders (or Add folder under this phone). Then press Save changes.", "لا يوجد مجلد على الحاسوب مشارَك مع هذا الهاتف بعد.\n\nعلى الحاسوب: افتح Sila Host ثم الأمان واضغط «مشاركة مجلداتي الرئيسية» (أو «إضافة مجلد» تحت هذا الهاتف). ثم اضغط «حفظ التغييرات».");
        addTranslation("This folder is empty", "هذا المجلد فارغ");
        addTranslation("Direct picture", "صورة مباشرة");
        addTranslation("Lowest delay", "أقل تأخير");
        addTranslation("Shows every picture the moment it arrives. Turn it off if the picture stutters a lot; it then waits a little to even it out. After changing it, leave the stream and connect again", "يعرض كل صورة لحظة وصولها. أوقفه إذا تقطّعت الصورة كثيرًا، فينتظر قليلًا لتنعيمها. بعد تغييره، اخرج من البث واتصل مجددًا");
        addTranslation("Direct picture (trial)", "صورة مباشرة (تجريبي)");
        addTranslation("Shows every picture the moment it is ready. After changing it, leave the stream and connect again. Turn it off if the picture breaks", "يعرض كل صورة فور جاهزيتها. بعد تغييره، اخرج من البث واتصل مجددًا. أوقفه إذا تعطلت الصورة");
        addTranslation("Leave the stream and connect again to use it", "اخرج من البث واتصل مجددًا لاستخدامه");
        addTranslation("How to use", "طريقة الاستخدام");
        addTranslation("Next", "التالي");
        addTranslation("Skip", "تخطي");
        addTranslation("Start", "ابدأ");

        // Text for the how-to screens. Each heading and body is its own key, so the two are
        // translated independently.
        addTranslation("Your PC on your phone", "حاسوبك على هاتفك");
        addTranslation("See and control your PC from this device, at home or away.", "شاهد حاسوبك وتحكم به من هذا الجهاز، في البيت أو خارجه.");
        addTranslation("Add this phone to your PC", "أضف هذا الهاتف إلى حاسوبك");
        addTranslation("On the PC, open Sila Host and press Add a phone. Then press Scan QR code here and point it at the PC.", "على الحاسوب، افتح Sila Host واضغط «إضافة هاتف». ثم اضغط «مسح رمز QR» هنا ووجّه الهاتف إلى الحاسوب.");
        addTranslation("Press Connect", "اضغط «اتصال»");
        addTranslation("Type the password you created on the PC. It is asked each time you connect.", "اكتب كلمة المرور التي أنشأتها على الحاسوب. تُطلب في كل مرة تتصل.");
        addTranslation("Touch to control", "تحكم باللمس");
        addTranslation("Choose Touch on the stream and use your PC like a tablet: tap, scroll with one finger, hold to right-click, pinch to zoom. Press Keyboard to type.", "اختر «لمس» أثناء البث واستخدم حاسوبك كجهاز لوحي: انقر، ومرّر بإصبع واحد، واضغط مطولًا للنقر بالزر الأيمن، وقرّب إصبعين أو باعدهما للتكبير. اضغط «لوحة المفاتيح» للكتابة.");
        addTranslation("Keyboard", "لوحة المفاتيح");
        addTranslation("Menu", "القائمة");
        addTranslation("Choose Mouse, Touch or Gamepad first", "اختر الفأرة أو اللمس أو يد التحكم أولًا");
        addTranslation("Wait until the PC is connected", "انتظر حتى يتصل الحاسوب");
        addTranslation("Windows' keyboard did not open on the PC. Press Keyboard again.", "لم تُفتح لوحة مفاتيح ويندوز على الحاسوب. اضغط «لوحة المفاتيح» مرة أخرى.");
        addTranslation("Press back again to leave the stream", "اضغط رجوع مرة أخرى لمغادرة البث");
        addTranslation("This PC did not accept touch input. Use Mouse mode.", "لم يقبل الحاسوب إدخال اللمس. استخدم وضع الفأرة.");
        addTranslation("Touch needs the newest Sila Host on the PC.", "يحتاج اللمس إلى أحدث إصدار من Sila Host على الحاسوب.");
        addTranslation("Choose Mouse on the stream. Tap to click. Hold to right-click. Move one finger to drag. Swipe two fingers to scroll. Spread two fingers to zoom.", "اختر «الفأرة» أثناء البث. انقر للنقر. اضغط مطولًا للنقر بالزر الأيمن. حرّك إصبعًا واحدًا للسحب. اسحب بإصبعين للتمرير. باعد بين إصبعين للتكبير.");
        addTranslation("For a smooth picture", "لصورة سلسة");
        addTranslation("Turn off battery saver. Stay close to your Wi-Fi. Close other apps and stop downloads. Away from home, mobile data works too.", "أوقف توفير البطارية. ابقَ قريبًا من شبكة Wi-Fi. أغلق التطبيقات الأخرى وأوقف التنزيلات. خارج البيت تعمل بيانات الهاتف أيضًا.");
        addTranslation("Best performance tips", "نصائح لأفضل أداء");
        addTranslation("For the best picture", "للحصول على أفضل صورة");
        addTranslation("Got it", "فهمت");

        // Numbered steps inside one key. The Arabic keeps the same "\n" layout, so line breaks
        // show the same way in both languages.
        addTranslation("Before you connect, on this device:\n\n1. Turn off battery saver.\n2. Turn off Bluetooth if you are not using it. It shares the air with 2.4 GHz Wi-Fi.\n3. Close other apps, and stop downloads on your Wi-Fi.\n4. Stay close to your Wi-Fi.\n\nIf the picture lags, try Settings on the stream: Quality Medium.", "قبل الاتصال، على هذا الجهاز:\n\n1. أوقف توفير البطارية.\n2. أوقف البلوتوث إن لم تكن تستخدمه، فهو يشارك شبكة Wi-Fi بتردد 2.4 GHz.\n3. أغلق التطبيقات الأخرى وأوقف التنزيلات على شبكتك.\n4. ابقَ قريبًا من شبكة Wi-Fi.\n\nإذا تأخرت الصورة، جرّب من إعدادات البث: الجودة متوسطة.");
        addTranslation("Exit", "خروج");
        addTranslation("Mouse", "الفأرة");
        addTranslation("Gamepad", "يد التحكم");
        addTranslation("Off", "إيقاف");
        addTranslation("Unmute", "تشغيل الصوت");
        addTranslation("Mute", "كتم الصوت");
        addTranslation("Hide", "إخفاء");
        // Upper- and lower-case forms are separate keys. Only the exact case that is registered is
        // translated.
        addTranslation("SHOW", "إظهار");

        addTranslation("Files", "الملفات");
        addTranslation("Controls off", "التحكم متوقف");
        addTranslation("Mouse on", "الفأرة تعمل");
        addTranslation("Gamepad on", "يد التحكم تعمل");
        addTranslation("Touch", "لمس");
        addTranslation("Touch on", "اللمس يعمل");
        addTranslation("Mouse OFF", "الفأرة متوقفة");
        addTranslation("Mouse turns on as soon as the PC is connected", "تعمل الفأرة فور اتصال الحاسوب");
        addTranslation("Gamepad turns on as soon as the PC is connected", "تعمل يد التحكم فور اتصال الحاسوب");

        addTranslation("Back to stream", "العودة إلى البث");
        addTranslation("PICTURE", "الصورة");
        addTranslation("Quality", "الجودة");
        addTranslation("Lower uses less Wi-Fi and gives a softer picture", "الأقل يستهلك شبكة أقل وصورته أنعم");
        addTranslation("Low", "منخفضة");
        addTranslation("Medium", "متوسطة");
        addTranslation("High", "عالية");
        addTranslation("High is not available on this version. Medium has the same picture quality.", "الجودة العالية غير متاحة في هذا الإصدار. المتوسطة تعطي الصورة نفسها.");
        addTranslation("Picture size", "حجم الصورة");
        // Numbers and units such as "1080p" are kept as written in the Arabic text, because the
        // whole string is stored rather than built.
        addTranslation("1080p is sharper and uses twice the Wi-Fi. The stream reconnects for a few seconds", "1080p أوضح ويستهلك ضعف الشبكة. يعيد البث الاتصال لبضع ثوانٍ");
        addTranslation("Frame rate", "معدل الإطارات");
        addTranslation("Use 30 if the picture stutters at 60", "استخدم 30 إذا تقطعت الصورة عند 60");
        addTranslation("Screen rotation", "تدوير الشاشة");
        addTranslation("Landscape", "أفقي");
        addTranslation("Portrait", "عمودي");
        // Second insertion of "Auto" with the value it already had. size() counts it once.
        addTranslation("Auto", "تلقائي");

        addTranslation("Two-finger zoom", "التكبير بإصبعين");
        addTranslation("Spread two fingers to zoom, pinch to zoom out. Three fingers move the picture. Not in Touch or Gamepad mode", "باعد إصبعيك للتكبير وقرّبهما للتصغير. ثلاثة أصابع تحرّك الصورة. لا يعمل في وضع اللمس أو يد التحكم");
        // Two near-identical sentences that differ only in their final clause need two keys, since
        // matching is exact.
        addTranslation("Spread two fingers to zoom, pinch to zoom out. Three fingers move the picture. Not in Gamepad mode", "باعد إصبعيك للتكبير وقرّبهما للتصغير. ثلاثة أصابع تحرّك الصورة. لا يعمل في وضع يد التحكم");
        addTranslation("Swipe with three fingers to move the picture", "اسحب بثلاثة أصابع لتحريك الصورة");

        addTranslation("CONTROLS", "التحكم");
        addTranslation("Scroll speed", "سرعة التمرير");
        addTranslation("Mouse mode", "وضع الفأرة");
        addTranslation("Look sensitivity", "حساسية النظر");
        addTranslation("Gamepad touch look", "النظر باللمس في يد التحكم");
        addTranslation("Gamepad keys", "أزرار يد التحكم");
        addTranslation("Choose what each button sends", "اختر ما يرسله كل زر");
        addTranslation("Vibrate on press", "اهتزاز عند الضغط");
        addTranslation("A short tick when a gamepad button is pressed", "نقرة اهتزاز قصيرة عند الضغط على زر في يد التحكم");
        // Ends in "..." like several loading messages. The exact key is checked before STARTS, so
        // the "Switching the picture to " prefix does not take strings that have their own entry
        // here.
        addTranslation("Switching the picture size...", "جارٍ تغيير حجم الصورة...");
        addTranslation("Connecting to your PC...", "جارٍ الاتصال بحاسوبك...");
        addTranslation("Waiting for your PC...", "بانتظار حاسوبك...");
        addTranslation("Starting the stream...", "جارٍ بدء البث...");
        addTranslation("Starting the picture...", "جارٍ بدء الصورة...");
        addTranslation("Reconnecting...", "جارٍ إعادة الاتصال...");
        addTranslation("Connecting again...", "جارٍ الاتصال مجددًا...");
        addTranslation("Your PC's streaming engine did not answer.", "لم يستجب محرك البث في حاسوبك.");
        addTranslation("Your PC did not start the stream in time.", "لم يبدأ حاسوبك البث في الوقت المحدد.");
        addTranslation("The picture did not start.", "لم تبدأ الصورة.");
        addTranslation("No network path to your PC's stream.", "لا يوجد مسار شبكة إلى بث حاسوبك.");

        // Key for a status text whose Arabic wording says the PC ended the session.
        addTranslation("Producer ended the session.", "أنهى الحاسوب الجلسة.");
        addTranslation("Gamepad type", "نوع يد التحكم");
        addTranslation("Xbox: games see a real controller. Keyboard: each button presses a key you choose", "إكس بوكس: الألعاب ترى يد تحكم حقيقية. لوحة المفاتيح: كل زر يضغط مفتاحًا تختاره");
        addTranslation("Xbox controller", "يد إكس بوكس");
        addTranslation("Keyboard keys", "مفاتيح لوحة المفاتيح");
        addTranslation("For the Keyboard keys type: the key each button presses", "لنوع مفاتيح لوحة المفاتيح: المفتاح الذي يضغطه كل زر");
        addTranslation("Choose Gamepad type: Keyboard keys first", "اختر أولًا نوع يد التحكم: مفاتيح لوحة المفاتيح");
        addTranslation("Floating left stick", "عصا يسرى متحركة");
        addTranslation("The left stick centres where your thumb lands", "تتمركز العصا اليسرى حيث يلمس إبهامك");
        addTranslation("Gamepad layout", "تخطيط يد التحكم");
        addTranslation("Move and resize the on-screen buttons", "حرّك أزرار الشاشة وغيّر حجمها");
        addTranslation("Choose Gamepad on the stream page first", "اختر يد التحكم في صفحة البث أولًا");
        addTranslation("ON SCREEN", "على الشاشة");
        addTranslation("Network line", "سطر الشبكة");
        addTranslation("Ping and loss at the bottom of the picture", "زمن الاستجابة والفقد أسفل الصورة");
        addTranslation("Performance details", "تفاصيل الأداء");
        addTranslation("Full statistics over the picture", "إحصاءات كاملة فوق الصورة");
        addTranslation("STATUS", "الحالة");
        addTranslation("Connection", "الاتصال");
        addTranslation("Sound", "الصوت");
        addTranslation("Controls", "التحكم");
        addTranslation("ADVANCED", "متقدم");
        addTranslation("Stream source", "مصدر البث");
        addTranslation("Choose another producer", "اختر مصدرًا آخر");
        addTranslation("Copy session report", "نسخ تقرير الجلسة");
        addTranslation("Copied", "تم النسخ");
        addTranslation("Start test", "بدء الاختبار");
        addTranslation("Stop test and end the stream", "إيقاف الاختبار وإنهاء البث");
        addTranslation("Save", "حفظ");
        addTranslation("SAVE", "حفظ");
        addTranslation("CANCEL", "إلغاء");

        // This short form ends at the first period. It is found exactly, while the longer "Wait N
        // seconds" form goes through WRONG.
        addTranslation("Wrong password.", "كلمة المرور خاطئة.");
        addTranslation("Cannot reach your PC.", "تعذّر الوصول إلى حاسوبك.");
        addTranslation("This phone is not paired, or the owner removed it. Pair it again.", "هذا الهاتف غير مقترن أو أزاله المالك. اقترن مجددًا.");
        addTranslation("Cannot reach your PC. This phone only knows your home network. To connect from outside, pair it again at home.", "تعذّر الوصول إلى حاسوبك. هذا الهاتف يعرف شبكة منزلك فقط. للاتصال من الخارج، اقترن مجددًا وأنت في المنزل.");
        addTranslation("Cannot reach your PC from here. On the PC: keep Sila Host open, and turn on Security, \"Allow connections from outside your home\".", "تعذّر الوصول إلى حاسوبك من هنا. على الحاسوب: أبقِ Sila Host مفتوحًا، وفعّل في الأمان \"اسمح بالاتصال من خارج البيت\".");
        addTranslation("Cannot reach your PC. The internet server did not answer. Check this phone's internet connection.", "تعذّر الوصول إلى حاسوبك. خادم الإنترنت لم يستجب. تحقق من اتصال هذا الهاتف بالإنترنت.");
        addTranslation("Cannot reach your PC. Another computer answered instead of yours.", "تعذّر الوصول إلى حاسوبك. أجاب حاسوب آخر بدلًا من حاسوبك.");
        addTranslation("The PC owner has turned internet access off.", "أوقف مالك الحاسوب الوصول عبر الإنترنت.");
        addTranslation("Connections on this network are off.", "الاتصالات على هذه الشبكة متوقفة.");
        addTranslation("Another device is using the PC.", "جهاز آخر يستخدم الحاسوب.");
        addTranslation("The PC owner does not allow connections at this time.", "لا يسمح مالك الحاسوب بالاتصال في هذا الوقت.");
        addTranslation("The owner is changing security settings. Try again soon.", "يغيّر المالك إعدادات الأمان. حاول بعد قليل.");
        addTranslation("The PC owner has not set a password yet.", "لم يضع مالك الحاسوب كلمة مرور بعد.");
        addTranslation("This pairing code is wrong, expired or already used. Make a new one on the PC.", "رمز الاقتران خاطئ أو منتهٍ أو مستخدم. أنشئ رمزًا جديدًا على الحاسوب.");
        addTranslation("The PC owner did not approve this phone.", "لم يوافق مالك الحاسوب على هذا الهاتف.");
        addTranslation("Sign in again.", "سجّل الدخول مجددًا.");
        addTranslation("Your PC is using another program right now.", "حاسوبك يستخدم برنامجاً آخر الآن.");
        addTranslation("The shared program comes back when the PC returns to it. This is not lag.", "يعود البرنامج المشارَك عندما يعود إليه الحاسوب. هذا ليس تأخيراً.");
        addTranslation("The shared program is minimized on your PC.", "البرنامج المشارَك مُصغَّر على حاسوبك.");
        addTranslation("It comes back when it is opened again on the PC.", "يعود عندما يُفتح مجدداً على الحاسوب.");
        addTranslation("Your PC's screen is locked or showing a Windows message.", "شاشة حاسوبك مقفلة أو تعرض رسالة من Windows.");
        addTranslation("The picture comes back when it closes.", "تعود الصورة عندما تُغلق.");
        addTranslation("The PC owner changed what this phone may do.", "غيّر صاحب الحاسوب ما يستطيع هذا الهاتف فعله.");
        addTranslation("This phone can only watch now.", "هذا الهاتف يستطيع المشاهدة فقط الآن.");
        // "Mouse: on" and similar keys are distinct from "Mouse on" above. The colon is part of
        // the key.
        addTranslation("Mouse: on", "الفأرة: مفعّلة");
        addTranslation("Mouse: off", "الفأرة: متوقفة");
        addTranslation("Keyboard: on", "لوحة المفاتيح: مفعّلة");
        addTranslation("Keyboard: off", "لوحة المفاتيح: متوقفة");
        addTranslation("Controller: on", "ذراع التحكم: مفعّل");
        addTranslation("Controller: off", "ذراع التحكم: متوقف");
        addTranslation("Files: on", "الملفات: مفعّلة");
        addTranslation("Files: off", "الملفات: متوقفة");
        addTranslation("Checking your PC...", "جارٍ فحص حاسوبك...");
        // Exact key checked before the "Ready: your PC is sharing one program: " prefix. The two
        // strings differ after "sharing", so neither hides the other.
        addTranslation("Ready: your PC is sharing. Press Connect.", "جاهز: حاسوبك يبث الآن. اضغط اتصال.");
        addTranslation("In use: another device is connected to your PC now.", "مشغول: جهاز آخر متصل بحاسوبك الآن.");
        addTranslation("Your PC is starting its stream. Wait a moment.", "حاسوبك يبدأ البث. انتظر قليلاً.");
        addTranslation("Your PC does not allow connections at this time.", "حاسوبك لا يسمح بالاتصال في هذا الوقت.");
        addTranslation("Not sharing: on your PC, press Start in Sila Host (for use away from home, also allow it in Security).", "لا يبث: على حاسوبك اضغط تشغيل في Sila Host (وللاستخدام من خارج البيت اسمح بذلك أيضاً في الأمان).");
        addTranslation("Not sharing: on your PC, open Sila Host and press Start.", "لا يبث: على حاسوبك افتح Sila Host واضغط تشغيل.");
        addTranslation("Away from home: this phone can reach your PC only on your home Wi-Fi.", "خارج البيت: هذا الهاتف يصل إلى حاسوبك فقط عبر شبكة Wi-Fi في بيتك.");
        addTranslation("This phone was removed on the PC. Pair it again.", "أُزيل هذا الهاتف على الحاسوب. اقرنه مجدداً.");
        addTranslation("Cannot check your PC right now. Is this phone online?", "لا يمكن فحص حاسوبك الآن. هل هذا الهاتف متصل بالإنترنت؟");

        addTranslation("You ended the stream.", "أنهيت البث.");
        addTranslation("Controller connected. Press any button to play with it.", "تم توصيل يد التحكم. اضغط أي زر لتلعب بها.");
        addTranslation("Controller connected. It now controls the PC.", "تم توصيل يد التحكم. أصبحت تتحكم في الحاسوب الآن.");
        addTranslation("Controller removed.", "تم فصل يد التحكم.");

        // Whole sentence with the minute count built in. A different count would not match and
        // would stay in English.
        addTranslation("Your session ends in 1 minute: the PC owner set a time limit.", "تنتهي جلستك بعد دقيقة: صاحب الحاسوب حدد وقتاً للجلسة.");
        // Forms with and without the final period are both registered, because a string missing
        // its period would not match the other.
        addTranslation("The stream ended", "انتهى البث");
        addTranslation("The stream ended.", "انتهى البث.");
        addTranslation("The connection to your PC stopped", "توقف الاتصال بحاسوبك");
        addTranslation("Back to Home", "العودة إلى الرئيسية");
        addTranslation("Try again", "حاول مجدداً");
        addTranslation("Your PC stopped sharing: Stop was pressed in Sila Host.", "أوقف حاسوبك البث: ضُغط زر الإيقاف في Sila Host.");
        addTranslation("The program your PC was sharing was closed, so the stream ended.", "أُغلق البرنامج الذي كان حاسوبك يشاركه، فانتهى البث.");
        addTranslation("Sila Host on your PC stopped because of a problem. Try again in a moment.", "توقف Sila Host على حاسوبك بسبب مشكلة. حاول مجدداً بعد لحظة.");
        addTranslation("Sila Host was closed on your PC.", "أُغلق Sila Host على حاسوبك.");
        addTranslation("The owner ended the session.", "أنهى المالك الجلسة.");
        addTranslation("The PC stopped the stream.", "أوقف الحاسوب البث.");
        addTranslation("The session time limit was reached.", "انتهت مدة الجلسة.");
        addTranslation("The session ended after no activity.", "انتهت الجلسة لعدم وجود نشاط.");
        addTranslation("The owner removed this phone.", "أزال المالك هذا الهاتف.");
        addTranslation("The password was changed. Sign in again.", "تغيّرت كلمة المرور. سجّل الدخول مجددًا.");
        addTranslation("This QR code is not a Sila pairing code.", "هذا الرمز ليس رمز اقتران Sila.");
        addTranslation("The pairing code is damaged; make a new one on the PC.", "رمز الاقتران تالف. أنشئ رمزًا جديدًا على الحاسوب.");
        // Second "old pairing code" sentence with different steps on the PC. Both forms are kept
        // so either message is translated.
        addTranslation("This is an old pairing code. Make a new one on the PC: Sila Host, Security, Pair new device.", "هذا رمز قديم. أنشئ رمزًا جديدًا على الحاسوب: Sila Host، الأمان، ربط جهاز جديد.");

        addTranslation("Browse PC and get files", "تصفح الحاسوب وجلب الملفات");
        addTranslation("Send files", "إرسال ملفات");
        addTranslation("Send folder", "إرسال مجلد");
        addTranslation("Full speed when sending from the phone during the stream (the picture may suffer)", "سرعة كاملة عند الإرسال أثناء البث (قد تتأثر الصورة)");
        // Rate values such as "5 MB/s" are fixed text here rather than a captured group.
        addTranslation("Getting files from the PC follows the limit set on the PC. Auto is 5 MB/s during a stream.", "جلب الملفات يتبع الحد المضبوط على الحاسوب. التلقائي 5 MB/s أثناء البث.");
        addTranslation("Choose where received files go", "اختر مكان حفظ الملفات المستلمة");

        addTranslation("PC address (only if it is not found)", "عنوان الحاسوب (فقط إن لم يُعثر عليه)");
        addTranslation("Up", "أعلى");
        addTranslation("This PC", "هذا الحاسوب");
        addTranslation("Close", "إغلاق");
        addTranslation("Get selected", "جلب المحدد");
        // Explanation shown around the file picker. It is stored whole like the other help lines.
        addTranslation("The stream pauses while the phone's file picker is open, then reconnects by itself.", "يتوقف البث أثناء فتح منتقي الملفات ثم يعود تلقائيًا.");
        addTranslation("Not connected to your PC. Both must be on the same Wi-Fi with Sila Host open.", "غير متصل بحاسوبك. يجب أن يكونا على نفس الشبكة وSila Host مفتوح.");
        addTranslation("Not connected to your PC yet. Sila Host must be open on the PC; wait a moment and try again.", "لم يتصل بحاسوبك بعد. يجب أن يكون Sila Host مفتوحًا على الحاسوب؛ انتظر قليلًا ثم حاول مجددًا.");
        addTranslation("Choose another PC", "اختر حاسوبًا آخر");
        addTranslation("Your PCs", "حواسيبك");
        addTranslation("Add another PC (scan its code)", "أضف حاسوبًا آخر (امسح رمزه)");

        addTranslation("Connecting to your PC through the internet", "جارٍ الاتصال بحاسوبك عبر الإنترنت");
        addTranslation("Connected through the internet", "متصل عبر الإنترنت");
        // Longer form of the "Cannot reach your PC" messages. Each variant is a separate exact
        // key, and no prefix entry covers them.
        addTranslation("Cannot reach your PC through the internet. On the PC, Sila Host must be open, with Away from home on in Security.", "تعذّر الوصول إلى حاسوبك عبر الإنترنت. يجب أن يكون Sila Host مفتوحًا على الحاسوب، مع تفعيل «من خارج البيت» في الأمان.");

        addTranslation("Tick files or folders to get them", "حدد الملفات أو المجلدات لجلبها");
        addTranslation("Loading", "جارٍ التحميل");
        addTranslation("Nothing to show here", "لا يوجد ما يُعرض هنا");
        addTranslation("The PC owner has not allowed this. On the PC: Sila Host, Security, choose what this phone may do.", "لم يسمح مالك الحاسوب بذلك. على الحاسوب: Sila Host، الأمان، اختر ما يمكن لهذا الهاتف فعله.");
        addTranslation("The PC owner has not allowed this.", "لم يسمح مالك الحاسوب بذلك.");
        addTranslation("Accept", "قبول");
        addTranslation("Reject", "رفض");
        addTranslation("Pause", "إيقاف مؤقت");
        addTranslation("Resume", "استئناف");
        addTranslation("Retry", "إعادة المحاولة");
        addTranslation("Clear", "مسح");
        addTranslation("Open", "فتح");

        // Whole-sentence key. Any change to the English wording, including the text after "from",
        // makes the lookup miss.
        addTranslation("A new version of Sila is needed to connect from outside your home. Download it from app-download.example.", "تحتاج إلى نسخة أحدث من Sila للاتصال من خارج البيت. حمّلها من app-download.example.");
        addTranslation("Choose a file to open", "اختر ملفاً لفتحه");
        addTranslation("The file was moved or deleted", "نُقل الملف أو حُذف");
        addTranslation("No app on this phone can open this file", "لا يوجد تطبيق على الهاتف يفتح هذا الملف");
        addTranslation("Waiting for the PC to accept", "بانتظار موافقة الحاسوب");
        addTranslation("Declined", "مرفوض");
        addTranslation("Cancelled; finished files were kept", "أُلغي؛ حُفظت الملفات المكتملة");
        addTranslation("Choose a folder for received files", "اختر مجلدًا للملفات المستلمة");
        // Entries near the end of the block are added last. A key repeated here would replace any
        // earlier value for the same English string.
        addTranslation("Pair first: scan the QR code shown by Sila Host.", "اقترن أولًا: امسح الرمز المعروض في Sila Host.");
        addTranslation("Starting", "جارٍ البدء");
        addTranslation("Point the camera at the QR code in Sila Host on your PC", "وجّه الكاميرا إلى الرمز في Sila Host على حاسوبك");
        addTranslation("No back camera found.", "لم يُعثر على كاميرا خلفية.");
        addTranslation("The camera preview could not start.", "تعذّر تشغيل معاينة الكاميرا.");
        // Last entry in the table. After this block ends, AR is only read, through arabicOf and
        // size.
        addTranslation("Camera permission is needed to scan the QR code. You can still type the address on the home screen.", "إذن الكاميرا مطلوب لمسح الرمز. لا يزال بإمكانك كتابة العنوان في الشاشة الرئيسية.");
    }
}

/*
 * Lists the selectable app languages, each with a flag, a name, a second text line and a masked
 * contact address, and marks the current one with a check view. The entries live in one static
 * array shared by every instance. The constructor first refreshes entry 0 from the device locale
 * and clears every enabled flag, then enables the first entry whose code matches
 * LanguagePrefs.getCurrentLanguage(). A row click moves the check to that entry and redraws the
 * list. When the adapter's context is a LocalizationActivity, the click also passes the language
 * code to setLocaleLanguage.
 */
package com.zensalin.callrecorder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.LanguagePrefs;
import com.zensalin.callrecorder.LocalizationActivity;
import com.zensalin.callrecorder.model.LocalizedItem;

import java.util.Locale;

public class LanguageAdapter extends ArrayAdapter<LocalizedItem> {

    /**
     * Each entry holds the flag drawable, the language code, the displayed language name, the text
     * shown in nameView and the address masked in getView. Entry 0 stands for the device language,
     * and its values are read only once, when the class loads.
     */
    private static final LocalizedItem[] languages = {
            new LocalizedItem(R.drawable.ic_language_device, Locale.getDefault().getLanguage(), Locale
                    .getDefault().getDisplayLanguage(),
                    CallRecorderApp.getInstance().getString(R.string.default_language), ""),
            new LocalizedItem(R.drawable.ic_flag_american, "en", "English", "Call Recorder Team",
                    "team@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_russian, "ru", "Русский", "Sam Carter",
                    "sam.carter@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_kurdistan, "ku", "کوردی (کوردی سۆرانی--کوردی ناوەندی)", "Robin Hale", "robin.hale@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_spanish, "es", "Español", "Comunidad",
                    "team@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_japanese, "ja", "日本語", "Kim Avery",
                    "kim.avery@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_german, "de", "Deutsche", "Gemeinschaft",
                    "team@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_vietnam, "vi", "Tiếng Việt", "Lee Parker",
                    "lee.parker@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_french, "fr", "Français", "Communauté",
                    "team@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_italian, "it", "Italiano", "Comunità",
                    "team@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_persian, "fa", "فارسی", "اجتماع",
                    "team@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_brazilian, "pt", "Português", "Comunidade",
                    "team@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_china, "zh", "简体中文", "社区",
                    "team@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_thai, "th", "ไทย", "ชุมชน", "team@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_bangladesh, "bn", "বাংলাদেশ", "সম্প্রদায়", "team@mail.example"),
            new LocalizedItem(R.drawable.ic_flag_bulgarian, "bg", "България", "общност", "team@mail.example")
    };

    private LayoutInflater inflater;
    /**
     * The entry whose enabled flag is set. It is null when no entry matches the current language,
     * and then no row shows a check until one is clicked.
     */
    private LocalizedItem selected;

    public LanguageAdapter(Context context) {
        super(context, R.layout.item_translator, languages);
        inflater = LayoutInflater.from(context);
        // The static initializer read the locale and this string only once, so without these lines
        // a locale change after class load would leave entry 0 stale.
        languages[0].subtitle = context.getString(R.string.default_language);
        languages[0].language = Locale.getDefault().getLanguage();
        languages[0].title = Locale.getDefault().getDisplayLanguage();

        // Cleared first because enabled flags survive on the shared array from any earlier
        // instance.
        for (LocalizedItem localizedItem : languages) {
            localizedItem.enabled = false;
        }

        // The first match wins, and entry 0 is tested first. So if the device language is "en" and
        // the current language is also "en", the device entry is checked rather than the English
        // one.
        for (LocalizedItem localizedItem : languages) {
            if (localizedItem.language.equalsIgnoreCase(LanguagePrefs.getCurrentLanguage())) {
                selected = localizedItem;
                localizedItem.enabled = true;
                break;
            }
        }
    }

    /**
     * For logins of four or more characters, keeps the first two and last two; for two or three,
     * the first and last; below two, the whole login; four asterisks go between. For example
     * "abcdef" gives "ab****ef" and "abc" gives "a****c". Input that does not split into exactly
     * two parts around "@", such as entry 0's empty address, is returned unchanged.
     */
    private String maskEmail(String email) {
        String[] emailParts = email.split("@");
        if (emailParts != null && emailParts.length == 2) {
            String login = emailParts[0];
            String domain = emailParts[1];

            StringBuilder loginSB = new StringBuilder();
            int len = login.length();
            if (len >= 4) {
                loginSB.append(login.charAt(0));
                loginSB.append(login.charAt(1));
                loginSB.append("*");
                loginSB.append("*");
                loginSB.append("*");
                loginSB.append("*");
                loginSB.append(login.charAt(len - 2));
                loginSB.append(login.charAt(len - 1));
            } else if (len < 2) {
                loginSB.append(login);
            } else {
                loginSB.append(login.charAt(0));
                loginSB.append("*");
                loginSB.append("*");
                loginSB.append("*");
                loginSB.append("*");
                loginSB.append(login.charAt(len - 1));

            }
            email = loginSB.toString()
                    .concat("@")
                    .concat(domain);
        }
        return email;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Reuses a recycled row's ViewHolder, so findViewById runs only when a row is first
        // inflated.
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_translator, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.flagView = view.findViewById(R.id.flagView);
            viewHolder.languageView = view.findViewById(R.id.languageView);
            viewHolder.nameView = view.findViewById(R.id.nameView);
            viewHolder.emailView = view.findViewById(R.id.emailView);
            viewHolder.checkedView = view.findViewById(R.id.checkedView);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final LocalizedItem item = getItem(i);
        viewHolder.flagView.setImageResource(item.id);
        viewHolder.languageView.setText(item.title);
        viewHolder.nameView.setText(item.subtitle);
        viewHolder.emailView.setText(maskEmail(item.link));
        viewHolder.checkedView.setVisibility(item.enabled ? View.VISIBLE : View.INVISIBLE);

        // The listener is set again on each call so that a recycled row acts on the item for its
        // current position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the old entry before setting the new one keeps a single entry checked;
                // notifyDataSetChanged then redraws the check on every visible row.
                if (selected != null) selected.enabled = false;
                item.enabled = true;
                selected = item;
                notifyDataSetChanged();
                if (getContext() instanceof LocalizationActivity) {
                    ((LocalizationActivity) getContext()).setLocaleLanguage(item.language);
                }
            }
        });

        return view;
    }

    private class ViewHolder {
        ImageView flagView;
        TextView languageView;
        TextView nameView;
        TextView emailView;
        View checkedView;
    }

}

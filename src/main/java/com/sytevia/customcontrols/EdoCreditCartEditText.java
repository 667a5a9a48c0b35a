/*
 * Formats a numeric text field as a card number and marks its likely card type as the user types.
 * Each edit passes through `beforeTextChanged` and `afterTextChanged`. Those calls regroup the
 * digits into blocks of four, repair the caret, match the digits against the prefix table in
 * `cardPatterns`, and set the icon or an error. When focus leaves, a Luhn checksum is run on the
 * shown text. `getCreditCardNum` and `getCreditCardType` read the results of that work.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EdoCreditCartEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
    /**
     * Maps a display name to a prefix pattern. Each pattern ends in `\d*` and is tested with
     * `matches()`, so the whole digit string must begin with the prefix and hold only digits after
     * it.
     */
    HashMap<String, Pattern> cardPatterns = new HashMap<String, Pattern>();
    /**
     * Holds the name from the last single match, or "" after input that matches nothing. It is
     * null until the first edit, and it keeps its old value while the input matches two or more
     * patterns.
     */
    String cardType;
    boolean checkEnabled = true;

    public EdoCreditCartEditText(Context context) {
        super(context);
        init();
    }

    public EdoCreditCartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EdoCreditCartEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // The view listens to its own text and focus, so all formatting and checking happens
        // inside this class.
        addTextChangedListener(this);
        setOnFocusChangeListener(this);
        cardPatterns.put("American Express", Pattern.compile("^((34)|(37))\\d*"));
        cardPatterns.put("Bankcard", Pattern.compile("^((5610)|(56022[1-5]))\\d*"));
        cardPatterns.put("China UnionPay", Pattern.compile("^((62)|(88))\\d*"));
        cardPatterns.put("Diners Club Carte Blanche", Pattern.compile("^(30)[0-5]\\d*"));
        cardPatterns.put("Diners Club enRoute", Pattern.compile("^((2014)|(2149))\\d*"));
        cardPatterns.put("Diners Club International", Pattern.compile("^(36)\\d*"));
        cardPatterns.put("Diners Club United States", Pattern.compile("^((44)|(45))\\d*"));
        cardPatterns.put("Discover Card", Pattern.compile("^((6011)|(65)|(622))\\d*"));
        cardPatterns.put("InstaPayment", Pattern.compile("^63[7-9]\\d*"));
        cardPatterns.put("JCB", Pattern.compile("^35((2[8|9])|([^0129]\\d))\\d*"));
        cardPatterns.put("Laser", Pattern.compile("^((6304)|(6706)|(6771)|(6709))\\d*"));
        cardPatterns.put("Maestro", Pattern.compile("^((5018)|(5020)|(5038)|(5893)|(6304)|(6759)|(6761)|(6762)|(6763)|(0604))\\d*"));
        cardPatterns.put("MasterCard", Pattern.compile("^5[1-5]\\d*"));
        cardPatterns.put("Solo", Pattern.compile("^((6334)|(6767))\\d*"));
        cardPatterns.put("Switch", Pattern.compile("^((4903)|(4905)|(4911)|(4936)|(564182)|(633110)|(6333)|(6759))\\d*"));
        cardPatterns.put("Visa", Pattern.compile("^4\\d*"));
        cardPatterns.put("Visa Electron", Pattern.compile("((4026)|(417500)|(4405)|(4508)|(4844)|(4913)|(4917))\\d*"));
    }

    /**
     * Acts only when the flag changes. Disabling removes the formatting watcher and makes the view
     * unfocusable. Re-enabling adds the watcher back but leaves focusability unchanged.
     */
    public void setEnableCheck(boolean checkEnabled) {
        if (this.checkEnabled != checkEnabled) {
            this.checkEnabled = checkEnabled;
            if (checkEnabled) {
                this.addTextChangedListener(this);
            } else {
                this.removeTextChangedListener(this);
                this.setFocusable(false);
            }
        }
    }

    private boolean removedSpace;

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // True only when the text about to be replaced is exactly one space, as when backspacing
        // over a separator. Insertions have count 0, so the empty subsequence gives false.
        removedSpace = " ".equals(s.subSequence(start, start + count).toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The watcher is detached because the `setText` below would otherwise call
        // `afterTextChanged` again and recurse.
        removeTextChangedListener(this);
        int currentPosition = getSelectionStart();
        String currentText = formatDigits(s);
        setText(currentText);
        // Shifts the caret by the length change. For example, typing a fifth digit gives "12345",
        // which is reformatted to "1234 5" (one longer), so a caret at 5 moves to 6.
        setSelection(currentPosition + (currentText.length() - s.length()));
        // A deleted space is re-inserted by `formatDigits`, so the caret steps back one instead.
        // For "1234 5", deleting the space leaves the caret at 4; the length gain moves it to 5,
        // and this step brings it back to 4.
        if (removedSpace) {
            setSelection(getSelectionStart() - 1);
            removedSpace = false;
        }
        addTextChangedListener(this);

        // With two or more matches, nothing is updated. For example, "4026" fits both Visa and
        // Visa Electron, so the previous type and icon remain.
        HashSet<String> matches = matchCardTypes(currentText);
        if (matches.size() == 0) {
            cardType = "";
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            // More than 6 formatted characters means at least 6 digits ("1234 56" is 7), so short
            // prefixes that match nothing yet raise no error.
            if (currentText.length() > 6) {
                setError("Invalid Credit Card");
            }
        } else if (matches.size() == 1) {
            cardType = matches.iterator().next();
            int drawableId = getCreditCardIcon(cardType);
            setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(drawableId), null);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs the checksum on the spaced text when focus leaves. Empty or short input fails the
        // length bound, so it also shows the error.
        if (!hasFocus && checkEnabled) {
            if (!isValidLuhn(getEditableText().toString())) {
                setError("Invalid Credit Card");
            }
        }
    }

    /**
     * Drops every non-digit and puts a space before every fourth digit after the first:
     * "123456789" becomes "1234 5678 9".
     */
    private String formatDigits(CharSequence s) {
        StringBuilder sb = new StringBuilder();
        int digitIndex = 0;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                if (digitIndex % 4 == 0 && digitIndex > 0)
                    sb.append(" ");
                sb.append(s.charAt(i));
                digitIndex++;
            }
        }
        return sb.toString();
    }

    /**
     * Return the candidate card types that the provided string could represent.
     *
     * @param prefix - the card number, or substring of the card number
     */
    final HashSet<String> matchCardTypes(String prefix) {
        // Spaces are stripped so the digit-only patterns can match formatted text.
        String sp = prefix.replace(" ", "");
        HashSet<String> matches = new HashSet<String>();
        for (String cardType : cardPatterns.keySet()) {
            Pattern p = cardPatterns.get(cardType);
            Matcher m = p.matcher(sp);
            if (m.matches()) {
                matches.add(cardType);
                EdoLog.i("EdoCreditCartEditText", cardType);
            }
        }

        return (matches);
    }

    static boolean isValidLuhn(String cardNumber) {
        // The length bound counts spaces as well, because callers pass the formatted text. For
        // example, 16 digits shown as "1234 5678 9012 3456" are 19 characters.
        if(cardNumber.length()>=16 && cardNumber.length()<=22) {

            int cardNumberSum = 0;
            boolean altFlag = false;

            // Walks from the rightmost digit and doubles every second digit, subtracting 9 when
            // the result exceeds 9 (7 becomes 14, then 5). Non-digits are skipped without flipping
            // the alternation.
            for (int i = cardNumber.length() - 1; i >= 0; i--) {

                char c = cardNumber.charAt(i);
                if (Character.isDigit(c)) {
                    int v = Integer.parseInt(String.valueOf(c));
                    if (altFlag)
                        if ((v *= 2) > 9)
                            v -= 9;
                    cardNumberSum += v;
                    altFlag = !altFlag;
                }
            }
            // In the case where cardNumberSum is divisible by 10 return true, else false
            return cardNumberSum % 10 == 0;
        }
        else
            return false;
    }

    /**
     * Returns the digits without spaces only if the checksum passes; otherwise it returns null.
     */
    public String getCreditCardNum() {
        String num = getEditableText().toString();
        if (isValidLuhn(num))
            return num.replace(" ", "");
        else
            return null;
    }

    public int getCreditCardType() {
        // A null type becomes "" because the static overload calls `startsWith` on its argument.
        return getCreditCardType(cardType == null ? "" : cardType);
    }

    /**
     * Maps a card name to a code from 1 to 5. All four "Diners Club" entries give 5, "Discover
     * Card" gives 4, and any other name gives 0. The argument must be non-null.
     */
    public static final int getCreditCardType(String cardType) {
        if ("Visa".equals(cardType))
            return 1;
        else if ("MasterCard".equals(cardType))
            return 2;
        else if ("American Express".equals(cardType))
            return 3;
        else if (cardType.startsWith("Discover"))
            return 4;
        else if (cardType.startsWith("Diners"))
            return 5;
        return 0;
    }

    /**
     * Takes the codes produced by `getCreditCardType(String)`. Code 0 and any unknown code fall to
     * the generic icon.
     */
    public static int getCreditCardIcon(int cardType) {
        int drawableId;
        switch (cardType) {
            case 1:
                drawableId = R.drawable.edo_visa;
                break;
            case 2:
                drawableId = R.drawable.edo_master_card;
                break;
            case 3:
                drawableId = R.drawable.edo_amexicon;
                break;
            case 4:
                drawableId = R.drawable.edo_discovericon;
                break;
            case 5:
                drawableId = R.drawable.edo_dinersicon;
                break;
            default:
                drawableId = R.drawable.other_credit_card;
        }
        return drawableId;
    }

    /**
     * Uses the same name rules as `getCreditCardType(String)` but returns the drawable directly.
     * It is called with a name from `matchCardTypes`, which is never null.
     */
    public static int getCreditCardIcon(String cardType) {
        int drawableId;
        if ("Visa".equals(cardType))
            drawableId = R.drawable.edo_visa;
        else if ("MasterCard".equals(cardType))
            drawableId = R.drawable.edo_master_card;
        else if ("American Express".equals(cardType))
            drawableId = R.drawable.edo_amexicon;
        else if (cardType.startsWith("Discover"))
            drawableId = R.drawable.edo_discovericon;
        else if (cardType.startsWith("Diners"))
            drawableId = R.drawable.edo_dinersicon;
        else
            drawableId = R.drawable.other_credit_card;
        return drawableId;
    }
}

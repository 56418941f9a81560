/*
 * Turns the OCR text of a business card into a Contact holding a name, phone numbers and email
 * addresses. parseContact walks two readings of the same card in parallel, pairing their lines by
 * index. Each pair is tested for name candidates and title lines, then run through regex-based
 * phone and email extraction that checks one reading against the other and repairs common OCR
 * misreads. The name is chosen by a cascade: a Chinese candidate starting with a listed family
 * name, else the candidate nearest a title line, else the tallest candidate. A static chineseCard
 * flag, set per call, and three lazily loaded static word lists are shared by the helper methods.
 */
package com.lenovo.device.dolphin.impl.card;

import android.graphics.Rect;

import com.lenovo.device.dolphin.impl.logging.LoggerImpl;
import com.lenovo.device.dolphin.impl.task.ContactRecognizeTask;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.model.Contact;
import com.lenovo.device.dolphin.sdk.model.ContactEmail;
import com.lenovo.device.dolphin.sdk.model.ContactLine;
import com.lenovo.device.dolphin.sdk.model.ContactPhone;
import com.lenovo.device.dolphin.sdk.model.EmailType;
import com.lenovo.device.dolphin.sdk.model.Line;
import com.lenovo.device.dolphin.sdk.model.OCRResult;
import com.lenovo.device.dolphin.sdk.model.PhoneType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Business card parser
 */
public class CardParser {
    /**
     * Log lines from the parser use the simple name of ContactRecognizeTask as their tag.
     */
    public static final String TAG = ContactRecognizeTask.class.getSimpleName();
    
    /**
     * Set at the start of every parseContact call from the whole card text and read later by
     * findFamilyNameLine, so it always reflects the most recent card parsed.
     */
    private static boolean chineseCard = false;
    /**
     * Matched against lowercased text by indexOfFirstKeyword, so the Latin entries are kept in
     * lower case.
     */
    private static final String[] EXT_KEYWORDS = new String[] { "分机", "转", "ext", "ext.", "#", "*", "\"" };
    
    /**
     * The three word lists start empty and are filled on first use by isTitleLine,
     * findFamilyNameLine and isCardKeywordLine.
     */
    private static List<String> titles = new ArrayList<String>();
    public static List<String> familyNames = new ArrayList<String>();
    private static List<String> cardKeywords = new ArrayList<String>();
    
    /**
     * A match needs at least this many digits to count as a phone number; the same count is also
     * the width, in characters, of the windows searched for labels around a number.
     */
    private static int minPhoneDigits = 8;
    /**
     * Length of a mobile number; isMobileNumber looks for a '1' this many characters from the end.
     */
    private static int mobileLength = 11;
    
    /**
     * Parse business card
     */
    public static Contact parseContact(OCRResult results, OCRResult resultsTrimSpaces) throws DolphinException {
        // Lines of the two readings are paired by position, so both must hold the same number of
        // lines.
        if (results.getContent().size() != resultsTrimSpaces.getContent().size()) {
            throw new DolphinException(DolphinException.ErrorCode.OCR_PARAMETER_ERROR);
        }
        
        List<ContactPhone> phoneNumbers = new ArrayList<ContactPhone>();
        List<ContactEmail> emails = new ArrayList<ContactEmail>();
        List<Line> titleList = new ArrayList<Line>();
        
        List<Line> personNameCandidates = new ArrayList<Line>();
        
        // Must be set before the loop and before findFamilyNameLine, which returns nothing on a
        // non-Chinese card.
        chineseCard = hasChineseText(results);
        for (int i = 0; i < results.getContent().size(); i++) {
            Line line = results.getContent().get(i);
            Line lineWithoutSpace = resultsTrimSpaces.getContent().get(i);
            
            // On a Chinese card the line reading is used for names and both readings for titles;
            // otherwise only the lineWithoutSpace reading is tested and stored, so later geometry
            // uses that reading's rects.
            if (chineseCard) {
                // An all-Latin line is also kept as a candidate on a Chinese card.
                if (isChineseNameCandidate(line) || isEnglishNameLine(line)) {
                    personNameCandidates.add(line);
                }
                if (isTitleLine(line) || isTitleLine(lineWithoutSpace)) {
                    titleList.add(line);
                }
            } else {
                if (isEnglishNameLine(lineWithoutSpace)) {
                    personNameCandidates.add(lineWithoutSpace);
                }
                if (isTitleLine(lineWithoutSpace)) {
                    titleList.add(lineWithoutSpace);
                }
            }
            
            // Phones and emails are taken from both readings of every line, whatever the card
            // language.
            for (ContactPhone phone : extractPhones(lineWithoutSpace, line)) {
                phoneNumbers.add(normalizePhone(phone));
            }
            
            for (ContactLine email : extractEmails(lineWithoutSpace, line)) {
                emails.add(new ContactEmail(fixLeadingI(email.getText()), EmailType.WORK, email.getRect()));
            }
        }
        
        // Stays true only when a family-name match supplied the name; the later fallbacks clear
        // it.
        boolean searchResultFlag = true;
        ContactLine name = findFamilyNameLine(personNameCandidates);
        if (name == null) {
            searchResultFlag = false;
            // First look for a Chinese candidate near a title line, then for a candidate with no
            // Chinese characters.
            name = pickNameLine(personNameCandidates, titleList, true);
        }
        if (name == null) {
            name = pickNameLine(personNameCandidates, titleList, false);
        }
        if (name == null) {
            name = pickFallbackNameLine(personNameCandidates);
        }
        // With no family-name match, a name from the fallbacks is kept only if the card gave a
        // phone number; otherwise, or when nothing was found, the name is empty text with an empty
        // rect.
        if (name == null || (!searchResultFlag && phoneNumbers.size() == 0)) {
            name = new ContactLine("", new Rect());
        }
        
        // Debug output
        LoggerImpl.getInstance().info(TAG, "name line: " + name.getText());

        // Fill result
        Contact result = new Contact();
        result.setNameRect(name.getRect());
        // Only the text is stripped; the rect still covers the whole recognized line.
        result.setName(stripPunctuation(name.getText()));
        result.setPhones(phoneNumbers);
        result.setEmails(emails);
        
        return result;
    }

    /**
     * For each title line the nearest candidate of the requested kind is found, then the tallest
     * of those wins; the sort is stable, so equal heights keep title-list order. Returns null when
     * there is no title line or no candidate within reach of any title.
     */
    private static ContactLine pickNameLine(List<Line> personNameCandidates, List<Line> titleList, boolean chineseSearch) {
        List<Line> nearest = new ArrayList<Line>();
        for (Line t : titleList) {
            Line l = findNearestLine(personNameCandidates, t, chineseSearch);
            if (l != null) {
                nearest.add(l);
            }
        }
        
        // Sort the nearest list DESC
        Collections.sort(nearest, new Comparator<Line>() {
            @Override
            public int compare(Line lhs, Line rhs) {
                return compareByHeight(lhs, rhs);
            }
            public int compareByHeight(Line lhs, Line rhs) {
                // rhs minus lhs orders taller rectangles first.
                return (rhs.getRect().height() - lhs.getRect().height());
            }
        });
        
        if (nearest.size() > 0) {
            return new ContactLine(nearest.get(0));
        } else {
            return null;
        }
    }

    /**
     * Pick the tallest line, preferring one of two or three Chinese characters
     */
    private static ContactLine pickFallbackNameLine(List<Line> personNameCandidates) {
        if (personNameCandidates.size() == 0) {
            return null;
        }
        
        // Sorts the caller's candidate list in place, tallest first.
        Collections.sort(personNameCandidates, new Comparator<Line>() {
            @Override
            public int compare(Line lhs, Line rhs) {
                return compareByHeight(lhs, rhs);
            }
            public int compareByHeight(Line lhs, Line rhs) {
                return (rhs.getRect().height() - lhs.getRect().height());
            }
        });
        
        Line highest = personNameCandidates.get(0);
        Line name = highest;
        for (Line line : personNameCandidates) {
            String text = line.getText().replace(" ", "");
            int chineses = countChinese(text);
            // Keeps a line of at most three characters once spaces are removed, two or three of
            // them Chinese: "张 三" passes as "张三", while "张三丰先生" is skipped; with no such line the
            // tallest candidate is used.
            if (text.length() > 3 || chineses < 2 || chineses > 3) {
                continue;
            }
            name = line;
            break;
        }
        
        return new ContactLine(name);
    }

    /**
     * The family-name list order decides priority: all candidates are checked against the first
     * listed name before the second is tried, so an earlier family name wins over an earlier line.
     */
    private static ContactLine findFamilyNameLine(List<Line> personNameCandidates) {
        if (!chineseCard) {
            return null;
        }
        
        // Loaded lazily; a list that loads empty is requested again on each call.
        if (familyNames.size() == 0) {
            familyNames = loadFamilyNames();
        }

        for (String name : familyNames) {
            for (Line line : personNameCandidates) {
                String text = line.getText().trim().replace(" ", "");
                if (text.startsWith(name)) {
                    int chineseCount = countChinese(text);
                    // A line holding "博士" may have two to five Chinese characters and skips the
                    // candidate and title checks; its text is returned with spaces removed.
                    if (text.contains("博士")) {
                        if (chineseCount < 2 || chineseCount > 5) {
                            continue;
                        } else {
                            return new ContactLine(text, line.getRect());
                        }
                    } else {
                        // Other lines need two or three Chinese characters, must pass
                        // isChineseNameCandidate and must not hold a title word; the returned line
                        // keeps its original text.
                        if (chineseCount > 3 || chineseCount < 2) {
                            continue;
                        }
                        if (!isChineseNameCandidate(line) || isTitleLine(line)) {
                            continue;
                        }
                    }
                    return new ContactLine(line);
                }
            }
        }
        
        return null;
    }

    /**
     * Scores each candidate of the requested kind by its distance to the title and returns the
     * closest, or null when none comes under the 1000 sentinel; ties keep the earlier candidate
     * because the test is strictly less. The rules below run in order and a later match overwrites
     * an earlier distance.
     */
    private static Line findNearestLine(List<Line> personNameCandidates, Line title, boolean chineseName) {
        Line name = null;
        int minDistance = 1000;
        for (int i = 0; i < personNameCandidates.size(); i++) {
            Line candidateName = personNameCandidates.get(i);
            // Compared by identity: the same Line object can be both a name candidate and a title
            // line.
            if (candidateName == title) {
                continue;
            }
            // In Chinese mode a candidate must pass isChineseNameCandidate; otherwise it must hold
            // no Chinese character at all.
            if (chineseName) {
                if (!isChineseNameCandidate(candidateName)) {
                    continue;
                }
            } else if (!hasNoChineseText(candidateName)) {
                continue;
            }
            
            int distance = 1000;
            // Side by side on the same row: distance is the horizontal gap.
            if (overlapsVertically(candidateName, title)) {
                distance = horizontalGap(candidateName, title);
            }
            if (overlapsHorizontally(candidateName, title)
                    && candidateName.getRect().height() >= title.getRect().height()) {
                // Stacked lines: use the vertical gap
                distance = verticalGap(candidateName, title);
                // A candidate more than three of its own heights away is pushed back to the
                // sentinel. Example: a candidate from top 10 to bottom 40 (height 30) over a
                // 20-high title from 50 to 70 gives min(|10-70|, |40-50|) = 10, under 90, so
                // distance 10.
                if (distance > candidateName.getRect().height() * 3) {
                    distance = 1000;
                }
            }
            // Boxes touching only diagonally overlap on neither axis and would keep 1000; this
            // rule scores them by their horizontal gap instead.
            if (isUpperLeftOf(candidateName, title) // candidate name above-left
                    || isUpperLeftOf(title, candidateName) // title above-left
            ) {
                distance = horizontalGap(candidateName, title);
            }
            if (distance < minDistance) {
                minDistance = distance;
                name = candidateName;
            }
        }
        return name;
    }
    
    /**
     * True when the two vertical ranges share at least one row; boxes that only touch, one's
     * bottom equal to the other's top, do not count.
     */
    private static boolean overlapsVertically(Line first, Line second) {
        Rect cr = first.getRect();
        Rect nr = second.getRect();
        
        return (cr.top >= nr.top && cr.top < nr.bottom) // candidate name in title
                || (nr.top >= cr.top && nr.top < cr.bottom) // title in candidate name
                || (cr.bottom > nr.top && cr.bottom <= nr.bottom) // candidate name bottom in title
                || (nr.bottom > cr.top && nr.bottom <= cr.bottom); // title bottom in candidate name
    }

    /**
     * Same test on the horizontal axis, except that a first box whose left edge lies exactly on
     * the second's right edge does count.
     */
    private static boolean overlapsHorizontally(Line first, Line second) {
        Rect cr = first.getRect();
        Rect nr = second.getRect();
        
        return (cr.left >= nr.left && cr.left <= nr.right) // candidate name in title
                || (nr.left >= cr.left && nr.left < cr.right) // title in candidate name
                || (cr.right > nr.left && cr.right <= nr.right) // candidate name right edge in title
                || (nr.right > cr.left && nr.right <= cr.right); // title right edge in candidate name
    }

    /**
     * First box lies wholly above and wholly left of the second; shared edges are allowed.
     */
    private static boolean isUpperLeftOf(Line first, Line second) {
        Rect cr = first.getRect();
        Rect nr = second.getRect();
        return (cr.bottom <= nr.top && cr.right <= nr.left);
    }

    /**
     * Smaller of the two cross-edge distances, so it is never negative, even for overlapping
     * boxes. Example: first from 0 to 100, second from 120 to 200 gives min(20, 200) = 20.
     */
    private static int horizontalGap(Line first, Line second) {
        return Math.min(Math.abs(first.getRect().right - second.getRect().left),
                Math.abs(first.getRect().left - second.getRect().right));
    }

    /**
     * Vertical counterpart of horizontalGap, comparing top against bottom both ways.
     */
    private static int verticalGap(Line first, Line second) {
        return Math.min(Math.abs(first.getRect().top - second.getRect().bottom),
                Math.abs(first.getRect().bottom - second.getRect().top));
    }

    /**
     * A card counts as Chinese when, with spaces removed, its text has a run of at least two CJK
     * ideographs in the range U+4E00 to U+9FA5.
     */
    private static boolean hasChineseText(OCRResult results) {
        String text = results.getText().replace(" ", "");
        return (countMatches(text, "[\\u4e00-\\u9fa5]{2,}") > 0);
    }

    private static boolean isChineseNameCandidate(Line line) {
        String text = line.getText().trim();
        int chineseCount = countChinese(text);
        int digitCount = countDigits(text);
        // Width over height; a name line must be wider than 1.6 times its height.
        float ratio = (float) line.getRect().width() / line.getRect().height();
        // The length test runs before startsWithSymbol, so that call always has a character to
        // inspect.
        return (chineseCount >= 1 && chineseCount <= 5 && text.length() > 1
                && !startsWithSymbol(text) && !isCardKeywordLine(line)
                && digitCount < 2 && ratio > 1.6);
    }

    private static boolean isEnglishNameLine(Line line) {
        String text = line.getText().trim();
        // The anchors make the count 0 or 1: the whole trimmed text must be ASCII letters and
        // spaces, at least three characters long.
        return (countMatches(text, "^[a-z A-Z]{3,}$") > 0);
    }

    private static boolean hasNoChinese(String text) {
        return countChinese(text) == 0;
    }

    private static boolean hasNoChineseText(Line line) {
        return hasNoChinese(line.getText().trim());
    }

    public static int countChinese(String text) {
        return countMatches(text, "[\\u4e00-\\u9fa5]");
    }

    private static int countDigits(String text) {
        return countMatches(text, "[\\d]");
    }
    
    /**
     * Count the pattern matches
     */
    private static int countMatches(final String text, String pattern) {
        int count = 0;
        // The pattern is compiled on every call; callers pass fixed literals.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);
        while (m.find()) {
            count++;
        }
        return count;
    }

    /**
     * Length of the longest run of spaces, 0 when there is none; used to spot matches where OCR
     * joined separate items.
     */
    private static int longestSpaceRun(String text) {
        int maxLength = 0;
        Pattern p = Pattern.compile("[ ]+");
        Matcher m = p.matcher(text);
        while (m.find()) {
            if (m.group().length() > maxLength) {
                maxLength = m.group().length();
            }
        }
        return maxLength;
    }
    
    private static boolean startsWithSymbol(String text) {
        String specials = "@#$&%";
        // Takes the first character of the trimmed text and checks it against "@#$&%".
        String prefix = text.trim().substring(0, 1);
        return specials.contains(prefix);
    }
    
    private static boolean isTitleLine(Line line) {
        // Same lazy loading as familyNames; an empty titles list is reloaded on each check.
        if (titles.size() == 0) {
            titles = loadTitles();
        }
        return containsAnyWord(titles, line);
    }

    private static boolean isCardKeywordLine(Line line) {
        if (cardKeywords.size() == 0) {
            cardKeywords = loadCardKeywords();
        }
        return containsAnyWord(cardKeywords, line);
    }
    
    private static boolean containsAnyWord(List<String> words, Line line) {
        String text = line.getText().trim();
        // Latin lines are split on single spaces and need a whole token equal to a word, ignoring
        // case: "Sales Manager" matches "manager" but "Managers" does not. Lines with Chinese drop
        // their spaces and match any substring, so "销售经理" matches "经理".
        if (hasNoChineseText(line)) {
            String[] tokens = text.split(" ");
            for (String t : tokens) {
                for (String word : words) {
                    if (t.equalsIgnoreCase(word)) {
                        return true;
                    }
                }
            }
        } else {
            text = text.replace(" ", "");
            for (String word : words) {
                if (text.toLowerCase().indexOf(word.toLowerCase()) >= 0) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Read email address.
     * One possible text: [a-zA-Z0-9\-_.]+@[a-zA-Z0-9\-_.]+[.][a-zA-Z0-9\-_.]+
     */
    private static List<ContactLine> extractEmails(Line lineWithoutSpace, Line line) {
        List<ContactLine> emailList;
        
        // Without '@' in the lineWithoutSpace reading, neither reading is searched.
        if (lineWithoutSpace.getText().indexOf("@") < 0) {
            return new ArrayList<ContactLine>();
        }

        // textLower holds the lineWithoutSpace reading and text the line reading, neither
        // lowercased; both get dashes unified, ',' read as '.' and '!' read as 'l'.
        String textLower = normalizeEmailText(lineWithoutSpace.getText());
        String text = normalizeEmailText(line.getText());

        // Allows one space beside each separator and beside '@', and the match must end in a
        // letter; findLinesByPattern applies it case-insensitively.
        String pattern = "[a-zA-Z0-9_]((([_.\\-])( )?)?[a-zA-Z0-9])+( )?@( )?[a-zA-Z0-9_].((( )?[._\\-]( )?)?[a-zA-Z0-9])+[a-zA-Z]";
        List<ContactLine> emailsLower = findLinesByPattern(textLower, lineWithoutSpace.getRect(), pattern);
        List<ContactLine> emails = emailsLower;
        if (emailsLower.size() == 0) {
            // Fall back to the other OCR reading of the line
            emails = findLinesByPattern(text, line.getRect(), pattern);
            if (emails.size() > 0) {
                LoggerImpl.getInstance().info(TAG, "Find email from Chinese");
            }
        } else if (emailsLower.size() == 1) {
            // Reconcile n/h and g/q misreads between the two readings
            ContactLine email = emailsLower.get(0);
            List<ContactLine> secondEmailList = findLinesByPattern(text, line.getRect(),
                    pattern);
            if (secondEmailList.size() == emailsLower.size()) {
                String second = secondEmailList.get(0).getText();
                String first = email.getText();
                if (second.length() == first.length()) {
                    StringBuffer merged = new StringBuffer(second.length());
                    for (int i = 0; i < first.length(); i++) {
                        char ch1 = first.charAt(i);
                        if (ch1 == 'n' && second.charAt(i) == 'h') {
                            merged.append('h');
                        } else if (ch1 == 'g' && second.charAt(i) == 'q') {
                            merged.append('q');
                        } else {
                            merged.append(ch1);
                        }
                    }
                    second = merged.toString();
                    email.setText(second);
                } else {
                    // Index of ". " inside the lineWithoutSpace match; a positive index means text
                    // before it may be a stray prefix joined to the address.
                    int fakeStart = emailsLower.get(0).getText().indexOf(". ");
                    if (fakeStart > 0) {
                        // Drop a false prefix that ends with ". "
                        pattern = "[a-zA-Z0-9_]((([_.\\-])( )?)?[a-zA-Z0-9])+( )?@";
                        List<ContactLine> fakeStartEmailList = findLinesByPattern(text, line.getRect(), pattern);
                        List<ContactLine> secondFakeStartEmailList = findLinesByPattern(textLower, lineWithoutSpace.getRect(), pattern);
                        if (fakeStartEmailList.size() == 1) {
                            int firstFakeLength = fakeStartEmailList.get(0).getText().length();
                            int secondFakeLength = secondFakeStartEmailList.get(0).getText().length();
                            if (secondFakeLength == firstFakeLength + fakeStart + ". ".length()) {
                                LoggerImpl.getInstance().info(TAG, "Wrong Mail" + email.getText());
                                email.setText(email.getText().substring(fakeStart + ". ".length()));
                                LoggerImpl.getInstance().info(TAG, "Right Mail" + email.getText());
                            }
                        }
                    }
                }
            }
        }
        
        emailList = new ArrayList<ContactLine>();
        for (ContactLine email : emails) {
            // Skip MSN accounts
            String lowerWithoutSpace = textLower.toLowerCase().replaceAll("[ :]", "");
            String w = email.getText().replaceAll(" ", "");
            if (lowerWithoutSpace.indexOf("msn" + w) >= 0
                    || text.toLowerCase().replaceAll("[ :]", "").indexOf("msn" + w) >= 0) {
                continue;
            }
            
            // Matches with no '.' anywhere are skipped.
            if (w.indexOf(".") < 0) {
                continue;
            }

            // Domain sometimes OCR to en, con
            w = email.getText().replaceFirst("^[Ee]?-?[Mm]ail[.]?[ ]?", "").replaceFirst("[.]en$", ".cn")
                    .replaceFirst("[.]con$", ".com").replaceFirst("^e[.][ ]", "");
            email.setText(w);
            
            emailList.add(email);
        }

        return emailList;
    }

    /**
     * Runs one regex over both readings and reconciles the two lists by index: the
     * lineWithoutSpace matches drive the main loop and the line matches supply the spaced form
     * used for extension and label checks.
     */
    private static List<ContactPhone> extractPhones(Line lineWithoutSpace, Line line) {
        // Both readings get dashes unified, O read as 0 and S or $ read as 5 before matching.
        String textWithoutSpace = normalizeOcrDigits(lineWithoutSpace.getText().trim());
        String text = normalizeOcrDigits(line.getText().trim());
        
        // An optional '+', optional digit groups and a bracketed area code, then at least seven
        // more characters ending in a digit, drawn from digits, '-', '/', space, 'x' and '~'.
        String pattern = "[\\+]?([\\d\\- ]+)?([\\(][\\d\\- \\+]+[\\)])?[\\d \\-][\\d\\-/ x~]{5,}[\\d]";
        List<ContactPhone> phones = findPhonesByPattern(textWithoutSpace, lineWithoutSpace.getRect(), pattern);
        List<ContactPhone> phonesWithSpace = findPhonesByPattern(text, line.getRect(), pattern);
        List<ContactPhone> resultList = new ArrayList<ContactPhone>();
        
        // With no match in the line reading, phones come only from a retry of that reading with
        // commas and periods removed, done when neither reading matched and lineWithoutSpace has
        // no '@'; "138.0013.8000" then matches as "13800138000".
        if (phonesWithSpace.size() == 0) {
            if (phones.size() == 0) {
                String w = text.replaceAll("[,.]", "");
                if (textWithoutSpace.indexOf("@") < 0) {
                    phones = findPhonesByPattern(w, line.getRect(), pattern);
                    resultList.addAll(phones);
                }
            }
        } else {
            // When only the line reading matched and it holds no '@', its matches are returned
            // unchanged.
            if (phones.size() == 0 && !text.contains("@")) {
                // Take the phones found in the other reading
                resultList = phonesWithSpace;
            } else {
                // The i-th match of each reading is taken to be the same number; phone2 is empty
                // when the line reading found fewer.
                for (int i = 0; i < phones.size(); i++) {
                    ContactPhone phone = phones.get(i);
                    String phone1 = phone.phone;
                    String phone2 = "";
                    if (i < phonesWithSpace.size()) {
                        phone2 = phonesWithSpace.get(i).phone;
                    }
                    
                    // A match spanning a run of more than four spaces is cut to its first
                    // space-separated piece with at least minPhoneDigits digits.
                    if (longestSpaceRun(phone1) > 4) {
                        for (String number : phone1.split(" ")) {
                            if (countDigits(number) >= minPhoneDigits) {
                                // Keep the first valid number
                                phone1 = number;
                                phone.phone = number;
                                break;
                            }
                        }
                    }
                    
                    if (!isValidPhoneLine(text, textWithoutSpace, phone1, phone2)) {
                        continue;
                    }
                    
                    int spaceIndex = phone1.indexOf(" ");
                    // A single character and space at the start are dropped: "0 21-5555-1234"
                    // becomes "21-5555-1234".
                    if (spaceIndex == 1) {
                        phone1 = phone1.substring(spaceIndex + 1).trim();
                        phone.phone = phone1;
                    }

                    int slashIndex = phone1.indexOf("/");
                    // A prefix of one or two characters before '/' is dropped, so "86/13800138000"
                    // becomes "13800138000".
                    if (slashIndex >= 1 && slashIndex <= 2) {
                        phone1 = phone1.substring(slashIndex + 1).trim();
                        phone.phone = phone1;
                    }

                    spaceIndex = phone1.lastIndexOf(" ");
                    // A single trailing character after the last space is dropped: "6222 1234 5"
                    // becomes "6222 1234". spaceIndex keeps the pre-cut value, which then fails
                    // the length test below.
                    if (spaceIndex == phone1.length() - 2) {
                        phone1 = phone1.substring(0, phone1.length() - 2).trim();
                        phone.phone = phone1;
                    }

                    // Drop a trailing group that is followed by a colon in the line
                    int index = textWithoutSpace.indexOf(phone1);
                    // Example: in "5555 1234 12:30 pm" the match "5555 1234 12" ends in a group
                    // whose token in the line runs into a colon, so the number becomes "5555
                    // 1234".
                    if (index >= 0 && spaceIndex > 0 && spaceIndex + 1 < phone1.length() && index + spaceIndex + 1 < textWithoutSpace.length()) {
                        String secondPhone1 = phone1.substring(spaceIndex + 1);
                        String followed = textWithoutSpace.substring(index + spaceIndex + 1);
                        int cIndex = followed.indexOf(" ");
                        if (cIndex > 0 && followed.startsWith(secondPhone1)
                                && followed.substring(0, cIndex).contains(":")) {
                            phone1 = phone1.substring(0, spaceIndex).trim();
                            phone.phone = phone1;
                        }
                    }

                    // Try to find Ext. keywords
                    int phoneIndexExtWithSpace = indexOfExtKeyword(text);
                    // The keyword must start zero to two characters after phone2's first
                    // occurrence in the line reading; the first two-to-five-digit run from there
                    // becomes the extension and replaces phone1. Example: "8888 6666转123" gives
                    // "8888 6666,,123".
                    if (phoneIndexExtWithSpace >= 0 && phone2.length() > 0) {
                        int startPhone2PosWithHeadSpace = text.indexOf(phone2) + phone2.length();
                        if (phoneIndexExtWithSpace - startPhone2PosWithHeadSpace < 3
                                && phoneIndexExtWithSpace - startPhone2PosWithHeadSpace >= 0) {

                            String nearStr = text.substring(startPhone2PosWithHeadSpace);
                            String ext = extractExtension(nearStr);
                            phone1 = phone2 + ",," + ext;
                            phone.phone = phone1;
                        }
                    }
                    
                    // Slash-joined numbers share the head's leading digits: each later token
                    // replaces as many final characters of the head. Example: "010-12345678/9"
                    // yields "010-12345679" then "010-12345678", since the loop runs from the last
                    // token back to the head itself.
                    if (phone1.contains("/")) {
                        String[] tokens = phone1.split("/");
                        String head = tokens[0].trim();
                        String ext = "";
                        List<String> subTokens = splitPhoneSeparators(tokens[tokens.length - 1]);
                        int j = tokens.length - 1;
                        
                        if (subTokens.size() > 0) {
                            ext = subTokens.get(subTokens.size() - 1); 
                            // When the last token has separators, its first piece replaces the
                            // tail of the head (the whole head when it is longer) and its last
                            // piece becomes the extension; the extension is then carried to every
                            // earlier token.
                            phone1 = head.substring(0, Math.max(0, head.length() - subTokens.get(0).length())) + subTokens.get(0) + ",," + ext;
                            phone = new ContactPhone(phone1, PhoneType.WORK, phone.rect);
                            resultList.add(phone);
                            // Start from second last token
                            j--;
                        }
                        for (; j >= 0; j--) {
                            String t = tokens[j].trim();
                            // Tokens longer than the head are skipped.
                            if (head.length() >= t.length()) {
                                phone1 = head.substring(0, head.length() - t.length()) + t;
                                phone1 = ext.length() > 0 ? (phone1 + ",," + ext) : phone1;
                                phone = new ContactPhone(phone1, PhoneType.WORK, phone.rect);
                                resultList.add(phone);
                            }
                        }
                    } else if (phone1.contains(" ")) {
                        String head = "";
                        String[] tokens = phone1.split(" ");
                        
                        // Check whether every token is a full number by itself
                        boolean isPhoneNumbers = true;
                        // A token is cut at its first ',' or '/' before its digits are counted;
                        // one short token sends the whole match to the grouping loop below.
                        for (String t : tokens) {
                            if (t.contains(",")) {
                                t = t.substring(0, t.indexOf(","));
                            } else if (t.contains("/")) {
                                t = t.substring(0, t.indexOf("/"));
                            }
                            if (countDigits(t) < minPhoneDigits) {
                                isPhoneNumbers = false;
                                break;
                            }
                        }
                        
                        if (isPhoneNumbers) {
                            // Add as is OCR structure
                            for (int j = 0; j < tokens.length; j++) {
                                resultList.add(new ContactPhone(tokens[j], PhoneType.WORK, phone.rect));
                            }
                            continue;
                        }
                        
                        String ext;
                        // Tokens join head one at a time, with ext holding the rest. Example "6222
                        // 1234 5678 9012": " 6222" is too short; " 6222 1234" has eight digits and
                        // one separator, so it is saved and head resets; " 5678" is short; " 5678
                        // 9012" leaves an empty rest, so it is saved and the loop stops.
                        // normalizePhone later removes the spaces.
                        for (int j = 0; j < tokens.length; j++) {
                            head += " " + tokens[j];
                            ext = "";
                            for (int k = j + 1; k < tokens.length; k++) {
                                ext += " " + tokens[k];
                            }
                            String headWithoutAreaCode = head;
                            // Digits inside a bracketed area code do not count toward
                            // minPhoneDigits.
                            if (head.contains(")") && head.indexOf(")") + 1 < head.length()) {
                                headWithoutAreaCode = head.substring(head.indexOf(")") + 1);
                            }
                            if (countDigits(headWithoutAreaCode) < minPhoneDigits) {
                                continue;
                            }
                            // When the rest cannot form a number by itself, it is kept with the
                            // head as one entry, which keeps short extensions attached.
                            if (countDigits(ext) < minPhoneDigits) {
                                resultList.add(new ContactPhone(head + " " + ext, PhoneType.WORK, phone.rect));
                                break;
                            }
                            // A head with at most one space, '|' or '-' is a number by itself;
                            // longer heads lose those separators and the loop keeps growing them.
                            if (countMatches(headWithoutAreaCode.trim(), "[ |-]") <= 1) {
                                resultList.add(new ContactPhone(head, PhoneType.WORK, phone.rect));
                                head = "";
                                continue;
                            }
                            head = head.replaceAll("[ |-]", "");
                        }
                    } else {
                        // Matches with neither '/' nor space pass through unchanged.
                        resultList.add(phone);
                    }
                }
            }
        }
        
        return resultList;
    }
    
    /**
     * Every non-empty trimmed match, case-insensitive; all of them get the rect of the whole line,
     * since positions inside the line are not tracked.
     */
    private static List<ContactLine> findLinesByPattern(final String text, final Rect rect, String pattern) {
        List<ContactLine> lines = new ArrayList<ContactLine>();
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        while (m.find()) {
            String match = m.group().trim();
            if (match.length() > 0) {
                lines.add(new ContactLine(match, rect));
            }
        }
        
        return lines;
    }
    
    private static List<ContactPhone> findPhonesByPattern(final String text, final Rect rect, String pattern) {
        List<ContactPhone> phones = new ArrayList<ContactPhone>();
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        while (m.find()) {
            String number = m.group().trim();
            if (number.length() > 0 && countDigits(number) >= minPhoneDigits) {
                int index = text.indexOf(number);
                // The type is taken from up to eight characters before the first occurrence of the
                // number; a fax label must read "传真" or "fax" in any case, or be exactly "f".
                String nearStr = text.substring(index - 8 >= 0 ? index - 8 : 0, index).replace(" ", "");
                PhoneType type = PhoneType.WORK;
                // Judged without separators, as normalizePhone judges it.
                if (isMobileNumber(withoutSeparators(number))) {
                    type = PhoneType.MOBILE;
                } else if (nearStr.contains("传真") || nearStr.toLowerCase(Locale.ROOT).contains("fax") || nearStr.equalsIgnoreCase("f")) {
                    type = PhoneType.FAX;
                }
                phones.add(new ContactPhone(number, type, rect));
            }
        }
        
        return phones;
    }
    
    /**
     * "—" and "一" become '-', then one replace pass collapses "--", so a run of four dashes ends
     * as two.
     */
    private static String normalizeDashes(String text) {
        return text.trim().replaceAll("[—一]", "-").replace("--", "-");
    }
    
    private static String normalizeOcrDigits(String text) {
        text = normalizeDashes(text);
        // O is read for 0 unless the line holds a .com address
        if (!text.contains(".com") && !text.contains(". com")) {
            text = text.replaceAll("[Oo]", "0");
        }
        // Rewrites the whole line, letters included, so its output is used only for phone
        // matching; a lowercase 's' is left alone.
        text = text.replaceAll("[$S]", "5"); // Fix S
        
        return text;
    }
    
    private static String normalizeEmailText(String text) {
        text = normalizeDashes(text);
        // A comma is read as a dot and '!' as 'l', common misreads inside addresses.
        text = text.replace(",", ".").replace("!", "l");
        return text;
    }
    
    /**
     * Strip all punctuation symbols
     */
    public static String stripPunctuation(String text) {
        // Latin text loses every Unicode punctuation character and keeps its spaces; text with
        // Chinese also loses spaces, the listed ASCII and full-width symbols, '￥' and '×'. "John
        // Smith." becomes "John Smith" and "张 三" becomes "张三".
        if (hasNoChinese(text)) {
            text = text.replaceAll("[\\p{P}]", "");
        } else {
            text = text.replaceAll("[\\p{P}+~$`^=|<>～｀＄＾＋＝｜＜＞￥× ]", "");
        }

        return text;
    }

    /** Spaces, "+", "-" and brackets are taken out of a number. */
    private static String withoutSeparators(String number) {
        return number.replaceAll("[ \\+\\-\\(\\)]", "");
    }

    private static ContactPhone normalizePhone(ContactPhone phone) {
        String number = withoutSeparators(phone.phone);
        // Extension separators become ",,"
        number = number.replaceAll("[xX*~]", ",,");
        // A single '/' at either end is trimmed.
        if (number.startsWith("/")) {
            number = number.substring(1);
        }
        if (number.endsWith("/")) {
            number = number.substring(0, number.length() - 1);
        }
        
        // Fix phone number type by prefix 1
        if (isMobileNumber(number)) {
            phone.type = PhoneType.MOBILE;
        } else if (phone.type != PhoneType.FAX) {
            phone.type = PhoneType.WORK;
        }

        phone.phone = number;
        return phone;
    }

    /**
     * Remove spaces and read a leading I as l
     */
    private static String fixLeadingI(String text) {
        String result = text.replace(" ", "");
        if (result.startsWith("I")) {
            result = "l" + result.substring(1);
        }
        
        return result;
    }

    /**
     * Returns false when the number looks like part of an email, a QQ, tax or web id, a mailbox or
     * postcode, a room number or an address line; checks run in order and the first hit decides.
     */
    private static boolean isValidPhoneLine(final String text, final String textWithoutSpace, final String phone1,
            final String phone2) {
        String textWithoutSpaceLower = textWithoutSpace.toLowerCase();
        String textLower = text.toLowerCase();

        // Chinese character count of the whole line, used below so that long Chinese lines keep
        // their numbers despite an id keyword.
        int hanziNum = countChinese(textLower);
        if (longestSpaceRun(phone1) > 4
                || textWithoutSpaceLower.contains(phone1 + "@") || textLower.contains(phone1 + " @")
                ) {
            // Skip numbers with long space runs or that belong to an email address
            return false;
        }

        // Skip numbers of QQ, tax ids or web addresses
        int phone1Index = textWithoutSpaceLower.indexOf(phone1);
        if (phone1Index > 0) {
            // Up to minPhoneDigits characters before the number are searched for "qq", "taxid" or
            // "://"; a number at the line start has phone1Index 0 and skips these checks.
            int start = phone1Index - minPhoneDigits < 0 ? 0 : phone1Index - minPhoneDigits;
            String nearStr = textWithoutSpaceLower.substring(start, phone1Index).replace(" ", "");

            if (nearStr.contains("qq") || nearStr.contains("taxid") || nearStr.contains("://")) {
                return false;
            }
            
            // Up to minPhoneDigits characters after the number are searched for ".com".
            int endIndex = phone1Index + phone1.length();
            String followedStr = textWithoutSpaceLower.substring(endIndex,
                    endIndex + minPhoneDigits > textWithoutSpaceLower.length() ? textWithoutSpaceLower.length() :
                        endIndex + minPhoneDigits);
            // Skip numbers followed by '.com'
            if (followedStr.contains(".com") || followedStr.contains(". com")) {
                return false;
            }
        }

        // Skip numbers after mailbox or postcode keywords
        int phone2Index = textLower.indexOf(phone2);
        // phone2 is empty when the line reading found fewer numbers; indexOf then gives 0 and this
        // check is skipped.
        if (phone2Index > 0) {
            String nearStr = textLower.substring(phone2Index - minPhoneDigits < 0 ? 0 : phone2Index - minPhoneDigits, phone2Index)
                    .replace(" ", "");
            if (nearStr.contains("邮箱") || nearStr.contains("邮编")) {
                return false;
            }
        }

        if (hanziNum < 6 && (textLower.contains("税号") || textLower.contains("编号")
                || textLower.contains("专利号") || textLower.contains("微信"))) {// Skip TAX_ID and Patent number
            return false;
        }

        // An eight-digit phone2 with '-' at index 4, such as "1203-1205", on a line naming a unit
        // or room is a room range, not a phone.
        if ((textLower.contains("单元") || textLower.contains("室"))
                && countDigits(phone2) == 8
                && phone2.charAt(4) == '-') {
            // Skip room numbers
            return false;
        }
        if ((textLower.contains("地址") && (!textLower.contains("电话")) && (!textLower.contains("手机")) && (!textLower.contains("传真")))) {// Skip address lines
            return false;
        }
        // Only when the line reading had no paired number: a number ending in the first six-digit
        // run after "邮编" is that postcode.
        if (phone1.length() > 0 && phone2.length() == 0) {// Skip 邮编
            int index = textLower.indexOf("邮编");
            if (index >= 0) {
                String postCode = extractPostcode(textLower.substring(index + 2));
                if (phone1.endsWith(postCode)) {
                    return false;
                }
            }
        }

        return true;
    }
    
    /**
     * Check if the 11th character from the end is 1
     */
    private static boolean isMobileNumber(String number) {
        // Only the part before the first comma, that is before any ",," extension, is measured.
        if (number.contains(",")) {
            number = number.substring(0, number.indexOf(","));
        }
        
        // Example: "13800138000" has '1' at index 0 and is mobile; "01012345678" has '0' there and
        // is not.
        int length = number.length();
        return length >= mobileLength && number.charAt(length - mobileLength) == '1';
    }
    
    /**
     * Find extension keyword
     */
    private static int indexOfExtKeyword(String text) {
        return indexOfFirstKeyword(text, EXT_KEYWORDS);
    }
    
    /**
     * Returns the smallest index at which any keyword occurs in the lowercased text, or -1 when
     * none does.
     */
    private static int indexOfFirstKeyword(String text, String[] keywords) {
        int firstIndex = -1;
        String textLower = text.toLowerCase();
        for (String s : keywords) {
            int index = textLower.indexOf(s);
            if (firstIndex < 0 && index >= 0) {
                firstIndex = index;
            }
            if (firstIndex > index && index >= 0) {
                firstIndex = index;
            }
        }
        
        return firstIndex;
    }
    
    /**
     * The first run of digits, at most five of them, so "123456" yields "12345"; empty when no run
     * of two digits exists.
     */
    private static String extractExtension(String nearStr) {
        // Get 2 to 5 digits
        Pattern pat2Digits = Pattern.compile("[\\d]{2,5}", Pattern.CASE_INSENSITIVE);
        Matcher matcher2Digits = pat2Digits.matcher(nearStr);
        return matcher2Digits.find() ? matcher2Digits.group().trim() : "";
    }
    
    /**
     * For each separator in the list found in the token, its pieces are appended, so a token with
     * two kinds of separator gives both splits one after the other. Example: "12-88" gives ["12",
     * "88"]; a token with no separator gives an empty list, which extractPhones reads as no
     * extension.
     */
    private static List<String> splitPhoneSeparators(String text) {
        List<String> subTokens = new ArrayList<>();
        
        for (String s : new String[] { ",,", "*", "x", "X", "-", "~" }) {
            if (text.contains(s)) {
                subTokens.addAll(Arrays.asList(text.split(s)));
            }
        }
        
        return subTokens;
    }
    
    /**
     * First run of six digits, or empty when there is none.
     */
    private static String extractPostcode(String textLower) {
        Pattern pattern = Pattern.compile("[\\d]{6}", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(textLower);
        return matcher.find() ? matcher.group().trim() : "";
    }
    
    /**
     * These loaders run whenever their static list is empty, so an empty result is requested again
     * on the next check.
     */
    private static List<String> loadTitles() {
        return AssetReader.readAssetLines("titles.txt");
    }
    
    private static List<String> loadFamilyNames() {
        return AssetReader.readAssetLines("familyname.txt");
    }
    
    private static List<String> loadCardKeywords() {
        return AssetReader.readAssetLines("businesscardkeywords.txt");
    }
}

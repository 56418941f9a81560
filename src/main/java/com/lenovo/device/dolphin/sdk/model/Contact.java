/*
 * Holds a contact's name and its rectangle, lists of phones and emails, and several OCR-related
 * side fields that callers set directly. toString renders only the name, phones and emails as
 * labelled lines, using getPhoneType to turn each phone's type into a Chinese label.
 */
package com.lenovo.device.dolphin.sdk.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Contact {
    private String name;
    private Rect rectName;
    private List<ContactPhone> phones;
    private List<ContactEmail> emails;
    private ArrayList<Integer[]> ctpnRegionList;

    public Bitmap nameBitmap;
    public String tessName;
    public String[] nameList = new String[6];
    public String lstmName;
    public OCRResult lstmChi;
    public OCRResult lstmEng;
    public Bitmap resizedBm;

    public ArrayList<Integer[]> getCtpnRegionList() {
        return ctpnRegionList;
    }

    public void setCtpnRegionList(ArrayList<Integer[]> ctpnRegionList) {
        this.ctpnRegionList = ctpnRegionList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Rect getNameRect() {
        return rectName;
    }

    public void setNameRect(Rect rectName) {
        this.rectName = rectName;
    }

    public List<ContactPhone> getPhones() {
        return phones;
    }

    public void setPhones(List<ContactPhone> phones) {
        this.phones = phones;
    }

    public List<ContactEmail> getEmails() {
        return emails;
    }

    public void setEmails(List<ContactEmail> emails) {
        this.emails = emails;
    }

    @Override
    public String toString() {

        // The first line is always the name; a null name prints as "null" through string
        // concatenation.
        String result = "";
        result += "姓  名" + " : ";
        result += name;
        result += "\n";

        // Phones and emails are each skipped when the list is null or empty; each entry adds one
        // line, and a phone line also carries a tab and its type label, e.g. "电  话 : 123\t手机".
        if (phones != null && phones.size() > 0) {
            for (ContactPhone phone : phones) {
                result += "电  话" + " : ";
                result += phone.phone;
                result += "\t";
                result += getPhoneType(phone.type);
                result += "\n";
            }
        }
        // Email lines carry no type label, only the address.
        if (emails != null && emails.size() > 0) {
            for (ContactEmail mail : emails) {
                result += "邮  件" + " : ";
                result += mail.email;
                result += "\n";
            }
        }

        return result;
    }


    /**
     * Each of the four PhoneType values has a label; a null type gives the empty string, so the
     * phone line ends with a bare tab.
     */
    private String getPhoneType(PhoneType type) {
        String t = "";
        if (type == PhoneType.MOBILE) {
            t = "手机";
        } else if (type == PhoneType.HOME) {
            t = "住宅";
        } else if (type == PhoneType.WORK) {
            t = "固话";
        } else if (type == PhoneType.FAX) {
            t = "传真";
        }
        return t;
    }

    private String getEmailType(EmailType type) {
        String t = "";
        if (type == EmailType.HOME) {
            t = "个人";
        } else if (type == EmailType.WORK) {
            t = "工作";
        }
        return t;
    }
}

/*
 * Carries one chat exchange, a request sentence and its response, together with language, icon,
 * link, report, push, share and clip values. As a Parcelable, it can be passed between Android
 * components. writeToParcel and readFromParcel must handle the same fields in the same order with
 * the same types, because a Parcel stores values by position, not by name. The public constructors
 * each fill a different subset of fields. The link fields are set only through their setters or
 * from a parcel.
 */
package com.android.gameduihua;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 대화 아이템 데이터
 */
@SuppressWarnings("all")
public class ChatData implements Parcelable{
    private int index;
    /**
     * Both icon fields start at -1, and every constructor that takes icons overwrites them.
     */
    private int img_icon_sim = -1;
    private int img_icon_hu = -1;
    private String sentence_request;
    private String language_nc;
    private String sentence_response;
    private String sentence_link_id;
    private boolean available_report;
    private String pushYN;
    /**
     * The share flags are stored as ints and both start at 1. No constructor changes them, so
     * other values come only from the setters or a parcel.
     */
    private int share_request = 1; // 요청 메시지에 대한 share 가능 여부, 기본 값은 가능!
    private int share_response = 1; // 응답 메시지에 대한 share 가능여부 기본 값은 가능!
    private String cj_clip_id; // 클립 아이디
    // 링크형인지의 여부, 아이콘 타입 
 	private boolean link_flag = false;
 	/**
 	 * Starts at -1 and, like link_flag, is never set by any constructor.
 	 */
 	private int link_type = -1;
    
    public ChatData() {
    }
    
    /**
     * Leaves available_report false and pushYN and cj_clip_id null. sentence_link_id is set to
     * null explicitly, which matches its default.
     */
    public ChatData(int index, String sentence_request, String sentence_response, String language_nc,  int img_icon_sim, int img_icon_hu) {
        this.index = index;
        this.sentence_request = sentence_request;
        this.sentence_response = sentence_response;
        this.sentence_link_id = null;
        this.language_nc =  language_nc;
        this.img_icon_sim = img_icon_sim;
        this.img_icon_hu = img_icon_hu;
    }
    
    /**
     * Sets every field except the clip id and the link fields, which stay null, false and -1.
     */
    public ChatData(int index, String sentence_request, String sentence_response, String sentence_link_id, String language_nc, int img_icon_sim, int img_icon_hu, boolean available_report, String pushYN) {
        this.index = index;
        this.sentence_request = sentence_request;
        this.sentence_response = sentence_response;
        this.sentence_link_id = sentence_link_id;
        this.language_nc =  language_nc;
        this.img_icon_sim = img_icon_sim;
        this.img_icon_hu = img_icon_hu;
        this.available_report = available_report;
        this.pushYN = pushYN;
    }
    
    /**
     * Same as the nine-argument constructor, plus the clip id.
     */
    public ChatData(int index, String sentence_request, String sentence_response, String sentence_link_id, String language_nc, int img_icon_sim, int img_icon_hu, boolean available_report, String pushYN, String cj_clip_id) {
        this.index = index;
        this.sentence_request = sentence_request;
        this.sentence_response = sentence_response;
        this.sentence_link_id = sentence_link_id;
        this.language_nc =  language_nc;
        this.img_icon_sim = img_icon_sim;
        this.img_icon_hu = img_icon_hu;
        this.available_report = available_report;
        this.pushYN = pushYN;
        this.cj_clip_id = cj_clip_id;
    }
    
    public int getImg_icon_sim() {
        return img_icon_sim;
    }
    public void setImg_icon_sim(int imgIconSim) {
        img_icon_sim = imgIconSim;
    }
    public int getImg_icon_hu() {
        return img_icon_hu;
    }
    
    public void setImg_icon_hu(int imgIconHu) {
        img_icon_hu = imgIconHu;
    }
    
    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    public String getSentence_request() {
        return sentence_request;
    }
    public void setSentence_request(String sentenceRequest) {
        sentence_request = sentenceRequest;
    }
    public String getLanguage_nc() {
        return language_nc;
    }
    
    public void setLanguage_nc(String languageNc) {
        language_nc = languageNc;
    }
    
    public String getSentence_response() {
        return sentence_response;
    }
    public void setSentence_response(String sentenceResponse) {
        sentence_response = sentenceResponse;
    }
    public String getSentence_link_id() {
        return sentence_link_id;
    }
    public void setSentence_link_id(String sentenceLinkId) {
        sentence_link_id = sentenceLinkId;
    }
    public boolean isAvailable_report() {
        return available_report;
    }
    public void setAvailable_report(boolean availableReport) {
        available_report = availableReport;
    }
    public String getPushYN() {
        return pushYN;
    }
    public void setPushYN(String pushYN) {
        this.pushYN = pushYN;
    }

    public int getShare_request() {
        return share_request;
    }

    public void setShare_request(int shareRequest) {
        share_request = shareRequest;
    }

    public int getShare_response() {
        return share_response;
    }

    public void setShare_response(int shareResponse) {
        share_response = shareResponse;
    }


    /** Parcelable 쪽 구현 */
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The icons are written hu first, then sim, and readFromParcel reads them in that same
        // order. Swapping the order on only one side would swap the two icons.
        dest.writeInt(index);
        dest.writeInt(img_icon_hu);
        dest.writeInt(img_icon_sim);
        
        dest.writeString(sentence_request);
        dest.writeString(language_nc);
        dest.writeString(sentence_response);
        dest.writeString(sentence_link_id);
        dest.writeString(pushYN);

        dest.writeInt(share_request);
        dest.writeInt(share_response);        
        // Booleans are written as the ints 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(available_report ? 1 : 0);
        dest.writeString(cj_clip_id);
        dest.writeInt(link_flag ? 1 : 0);
        dest.writeInt(link_type);
    }

    /**
     * The platform finds this static field by the name CREATOR when it unparcels the object.
     * Renaming it would stop ChatData from being read back from an Intent or Bundle.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ChatData createFromParcel(Parcel in) {
            return new ChatData(in);
        }

        public ChatData[] newArray(int size) {
            return new ChatData[size];
        }
    };

    /**
     * Field initializers run before readFromParcel. Their defaults are then overwritten from the
     * parcel.
     */
    public ChatData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads the fields in writeToParcel's order: index, the two icons, five strings, the two share
     * flags, available_report, the clip id, then the two link fields. A new field must be added at
     * the same position on both sides.
     */
    private void readFromParcel(Parcel in) {
        index           = in.readInt();
        img_icon_hu     = in.readInt();
        img_icon_sim    = in.readInt();
        
        sentence_request    = in.readString();
        language_nc            = in.readString();
        sentence_response   = in.readString();
        sentence_link_id        = in.readString();
        pushYN          = in.readString();
        
        share_request   = in.readInt();
        share_response  = in.readInt();
        available_report = in.readInt() == 1;
        cj_clip_id      = in.readString();
        link_flag       = in.readInt() == 1;
        link_type       = in.readInt();
    }

    public String getCj_clip_id() {
        return cj_clip_id;
    }

    public void setCj_clip_id(String cjClipId) {
        cj_clip_id = cjClipId;
    }
    
    public boolean isLink_flag() {
		return link_flag;
	}

	public void setLink_flag(boolean linkFlag) {
		link_flag = linkFlag;
	}

	public int getLink_type() {
		return link_type;
	}

	public void setLink_type(int linkType) {
		link_type = linkType;
	}
    
}

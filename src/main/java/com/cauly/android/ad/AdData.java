/*
 * Holds the values of one ad: a Bitmap for its image and text for everything else, including
 * identifiers, link, display shape, pay type, targeting data and refresh period. Other classes in
 * the package fill it through setters and read it back through getters; no logic beyond storing
 * and returning values happens here. init() clears the main display fields so one object can be
 * reused for another ad.
 */
package com.cauly.android.ad;

import android.graphics.Bitmap;

/**
 * 광고 데이터 클래스
 * 
 * 광고 서버에서 전달하는 광고 데이터를
 *  애플리케이션에서 데이터에 저장하기 위한 클래스
 *
 */

public class AdData {

	/**
	 * The only field that is not text; init sets it to null.
	 */
	private Bitmap AdImage;
	private String Code;
	private String Id;
	private String Title;
	private String Description;
	private String Img;
	private String Link;
	private String Color;
	private String AdType;
	private String AdShape;
	private String ShapeInfo;
	private String RequestSeq;
	private String ReuseSeq;
	private String UniqCode;
	private String Manufacturer;
	private String Network;
	private String Ssl;
	private String ReportAck;
	
	private String Market;
	private String AltCpcAd;
	private String AltCpmAd;

	/**
	 * Kept as text rather than a number, like every other value in this class.
	 */
	private String RefreshPeriod;

	private String PayType;
	private String Iserial;
	
		
	/**
	 * Device and user targeting values, which init leaves as they are.
	 */
	private String Model;
	private String Gender;
	private String Age;	
	private String Lang;	
	private String GpsInfo;
	
	
	/**
	 * Sets the image to null and thirteen text fields to empty strings, among them PayType, Link,
	 * Title and Iserial, so a reused object shows nothing from a previous ad. The other fields,
	 * such as RequestSeq, ReuseSeq, UniqCode, Ssl, ReportAck, RefreshPeriod, Network, Manufacturer
	 * and the targeting values, are untouched, so they keep their last value or stay null if never
	 * set.
	 */
	void init(){
		PayType = "";
		AdType = "";	
		AdShape = "";		
		ShapeInfo = "";
		Link = "";		
		Code = "";		
		Id = "";
		Title = "";
		Description = "";
		Img = "";
		Market ="";
		Color = "";	
		Iserial = "";
		AdImage = null;
	}	

   
    /**
     * These accessors are package-private, so only classes in com.cauly.android.ad can read or
     * change an ad's data.
     */
    String getPayType(){ return PayType;};    
    void setPayType(String PayType) { this.PayType = PayType;};
    
	String getAdType(){ return AdType;};    
    void setAdType(String AdType) { this.AdType = AdType;};
    
    String getAdShape(){ return AdShape;};    
    void setAdShape(String AdShape) { this.AdShape = AdShape;};    

    String getShapeInfo() { return ShapeInfo;};
    void setShapeInfo(String ShapeInfo) { this.ShapeInfo = ShapeInfo;};    
    String getLink() { return Link;};
    void setLink(String Link) { this.Link = Link;};
    
	String getCode(){ return Code;};   
    void setCode(String Code) { this.Code = Code;};

    
    String getId(){ return Id;};   
    void setId(String Id) { this.Id = Id;};
    
    String getTitle(){ return Title;};  
    void setTitle(String Title) { this.Title = Title;};

    String getDescription() { return Description;};
    void setDescription(String Description) { this.Description = Description;};
    
    String getImg(){ return Img;};
    void setImg(String Img) { this.Img = Img;}; 
    
     String getMarket() {return Market;}
     void setMarket(String Market) { this.Market = Market;}
  
     String getColor() {return Color;};  
     void setColor(String Color) { this.Color = Color;}; 

     String getIserial() {return Iserial;};  
     void setIserial(String Iserial) { this.Iserial = Iserial;}; 
     
    Bitmap getAdImage() { return AdImage ; };    
    void setAdImage( Bitmap AdImage ) { this.AdImage = AdImage; };
    
    String getSsl() { return Ssl;};
    void setSsl(String Ssl) { this.Ssl= Ssl;};
    
    String getReportAck() { return ReportAck;};
    void setReportAck(String ReportAck) { this.ReportAck= ReportAck;};
    
    String getAltCpcAd() {return AltCpcAd;}
    void setAltCpcAd(String AltCpcAd) { this.AltCpcAd= AltCpcAd;}
    String getAltCpmAd() {return AltCpmAd;}
    void setAltCpmAd(String AltCpmAd) { this.AltCpmAd =AltCpmAd;}
    
    String getGender() { return Gender;}
    void setGender(String Gender) { this.Gender =Gender;} 
    String getAge() { return Age;}
    void setAge(String Age) { this.Age =Age;} 
    
    
    
    String getModel() { return Model;}
    void setModel(String Model) { this.Model =Model;} 
    String getLang() { return Lang;}
    void setLang(String Lang) { this.Lang =Lang;}  
    
    String getReuseSeq() { return ReuseSeq;}
    void setReuseSeq(String ReuseSeq) { this.ReuseSeq =ReuseSeq;}  
    String getRequestSeq() { return RequestSeq;}
    void setRequestSeq(String RequestSeq) { this.RequestSeq =RequestSeq;}      
    String getGpsInfo() { return GpsInfo;}
    void setGpsInfo(String GpsInfo) { this.GpsInfo =GpsInfo;}   
    
    String getManufacturer() {return  Manufacturer;}
    void setManufacturer (String Manufacturer) { this.Manufacturer =Manufacturer;}    
    
    String getNetwork() { return Network;}
    void setNetwork(String Network) { this.Network =Network;}  
    
    String getRefreshPeriod() {return RefreshPeriod;}
    void setRefreshPeriod (String RefreshPeriod) { this.RefreshPeriod =RefreshPeriod;}  
    
    String getUniqCode() {return UniqCode;}
    void setUniqCode (String UniqCode) { this.UniqCode =UniqCode;}  
}

/*
 * Bean for channel-side user details such as real-name status, age and birthday. Its fields carry
 * Gson's @Expose, so a Gson set up to honour that annotation serializes them. Setters return this
 * for chaining; birthday and sex have getters but no setters here.
 */
package com.brimemex.onesdk.onesdkcore.openonesdk;

import com.brimemex.google.gson.annotations.Expose;
import com.brimemex.onesdk.onesdkcore.bean.RequestCommon;

/**
 * 渠道用户信息（实名、年龄等），上报给 OneSDK 服务器
 */
public class OneSDKChannelUserInfo extends RequestCommon {

    @Expose
    private String channelUid;
    @Expose
    private String oneUid;
    @Expose
    private int realNameAuth;
    @Expose
    private int age;
    @Expose
    private String adult;
    @Expose
    private String birthday;
    @Expose
    private String sex;

    public String getChannelUid() { return channelUid; }
    public OneSDKChannelUserInfo setChannelUid(String channelUid) { this.channelUid = channelUid; return this; }
    public String getOneUid() { return oneUid; }
    public OneSDKChannelUserInfo setOneUid(String oneUid) { this.oneUid = oneUid; return this; }
    public int getRealNameAuth() { return realNameAuth; }
    public OneSDKChannelUserInfo setRealNameAuth(int realNameAuth) { this.realNameAuth = realNameAuth; return this; }
    public int getAge() { return age; }
    public OneSDKChannelUserInfo setAge(int age) { this.age = age; return this; }
    public String getAdult() { return adult; }
    /**
     * adult is stored as the text 是 or 否 rather than a boolean, so getAdult returns that string.
     */
    public OneSDKChannelUserInfo setAdult(boolean adult) { this.adult = adult ? "是" : "否"; return this; }
    public String getBirthday() { return birthday; }
    public String getSex() { return sex; }
}

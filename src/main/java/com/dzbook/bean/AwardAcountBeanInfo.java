package com.dzbook.bean;

/**
 * The award amounts; a login award below 0 is not given.
 */
public class AwardAcountBeanInfo {
    public String appraisalAmount;
    public String dzTicketAmount;
    public String ownAmount;
    public String doTaskAmount;
    /**
     * -1 until the server gives a value, so an absent member means no award.
     */
    public Integer loginWxAward = -1;
    public Integer loginQQAward = -1;
    public Integer loginSinaAward = -1;
    public Integer loginPhoneAward = -1;
}

/*
 * Holds the role snapshot a game reports: ten String fields with plain getters and setters and no
 * checks, so numbers such as level, money, vip and power travel as text and any field may be null.
 * DoHandle.setData keeps the bean and copies each field into a JSONObject whose keys equal the
 * field names, partyName included in its camelCase form. The adapter tests expect role_level,
 * money and power_value to be parsed as numbers later.
 */
package com.mellerel.common.bean;

/**
 * 游戏上报的角色信息
 */
public class GameInfor {

    private String cp_role_id;
    private String role_name;
    private String role_level;
    /**
     * The adapter tests map createrole, enterserver and levelup to submit types 1, 2 and 3; any
     * other value, null included, gives 0.
     */
    private String role_type;
    private String service_id;
    private String service_name;
    private String money;
    private String vip;
    private String power_value;
    private String partyName;

    public String getCp_role_id() {
        return cp_role_id;
    }

    public void setCp_role_id(String cp_role_id) {
        this.cp_role_id = cp_role_id;
    }

    public String getRole_name() {
        return role_name;
    }

    public void setRole_name(String role_name) {
        this.role_name = role_name;
    }

    public String getRole_level() {
        return role_level;
    }

    public void setRole_level(String role_level) {
        this.role_level = role_level;
    }

    public String getRole_type() {
        return role_type;
    }

    public void setRole_type(String role_type) {
        this.role_type = role_type;
    }

    public String getService_id() {
        return service_id;
    }

    public void setService_id(String service_id) {
        this.service_id = service_id;
    }

    public String getService_name() {
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public String getPower_value() {
        return power_value;
    }

    public void setPower_value(String power_value) {
        this.power_value = power_value;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }
}

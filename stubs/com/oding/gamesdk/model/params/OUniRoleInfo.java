// Stand-in for the OUni channel SDK's OUniRoleInfo (outside code, a sign-in and billing service).
package com.oding.gamesdk.model.params;

/**
 * A role as the game reports it to the channel.
 */
public class OUniRoleInfo {

    private String roleId;
    private String roleName;
    private int roleLevel;
    private String serviceId;
    private String serviceName;
    private String balance;
    private String vipLevel;
    private String rolePower;
    private String roleGender;
    private String professionId;
    private String profession;
    private String partyId;
    private String partyName;
    private String partyRoleId;
    private String partyRoleName;
    private int submitType;

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getBalance() {
        return balance;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setRolePower(String rolePower) {
        this.rolePower = rolePower;
    }

    public String getRolePower() {
        return rolePower;
    }

    public void setRoleGender(String roleGender) {
        this.roleGender = roleGender;
    }

    public void setProfessionId(String professionId) {
        this.professionId = professionId;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setPartyRoleId(String partyRoleId) {
        this.partyRoleId = partyRoleId;
    }

    public void setPartyRoleName(String partyRoleName) {
        this.partyRoleName = partyRoleName;
    }

    public void setSubmitType(int submitType) {
        this.submitType = submitType;
    }

    public int getSubmitType() {
        return submitType;
    }
}

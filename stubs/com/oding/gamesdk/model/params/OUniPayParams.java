// Stand-in for the OUni channel SDK's OUniPayParams (outside code, a sign-in and billing service).
package com.oding.gamesdk.model.params;

/**
 * What a game's order asks the channel to charge.
 */
public class OUniPayParams {

    private String orderId;
    private String userName;
    private String userId;
    private String gameServerId;
    private String gameServerName;
    private String roleId;
    private String roleName;
    private String productId;
    private String productName;
    private String productDesc;
    private String amount;
    private String extra;
    private String gameName;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setGameServerId(String gameServerId) {
        this.gameServerId = gameServerId;
    }

    public void setGameServerName(String gameServerName) {
        this.gameServerName = gameServerName;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }
}

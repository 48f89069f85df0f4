/*
 * Adds the list of store items to a CommonResult; the list stays null unless setInventory is
 * called, as in failed queries.
 */
package com.dalvidor.worldwarfare.channels;

import java.util.List;

public class QueryInventoryResult extends CommonResult {
    private List<StoreItemInfo> inventory;

    public QueryInventoryResult(int errCode,String msg){
        super(errCode,msg);
    }

    public List<StoreItemInfo> getInventory() {
        return inventory;
    }

    public void setInventory(List<StoreItemInfo> inventory) {
        this.inventory = inventory;
    }

}

package com.dalvidor.worldwarfare.channels;

import android.app.Activity;
import android.content.Intent;

/**
 * Store channel contract driven from Unity. Results come back asynchronously as Unity messages,
 * not as return values.
 */
public interface IChannel {
    /**
     * 初始化渠道SDK
     *
     * 参数1：Activity环境
     * 参数2：渠道（商店）的key ，如：google商店的APP_KEY
     * 参数3：回调接口对应的对象名称，unity的GameObject名称
     */
    void Init(Activity activity, String key,String unityListenerName);

    /**
     * 链接商店
     */
    void ConnectToStore();

    /**
     * 断开商店
     */
    void DisconnectToStore();

    /**
     * 查询商品
     * 参数1：需要查询的商品ids
     */
    void QueryInventory(String ids);

    /**
     * 查询全部商品
     */
    void QueryInventoryAsyn();

    /**
     * 购买商品
     * 参数1：商品ID
     * 参数2：订单号
     */
    public void Buy(String productId,String orderId);

    /**
     * 完成商品订单
     */
    public void FinishTransaction(String orderInfo);

    /**
     * 其他相关Activity结果操作
     * 参数1：requestCode
     * 参数2：resultCode
     * 参数3：Intent数据
     */
    boolean OnActivityResult(int requestCode, int responseCode, Intent data);

    /**
     * 清理相关数据
     */
    void Clean();
}

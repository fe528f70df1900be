/*
 * Base class for every payment platform. PayManager builds each subclass by reflection through a
 * (Context, CallBack) constructor and accepts the instance only if getName returns the requested
 * simple name. The class defines the keys of the maps passed to PayManager's static entry points,
 * the result codes, and default implementations of optional hooks that subclasses may override.
 * Gamer details are kept in static fields, so every instance shares them and they survive a switch
 * between platforms.
 */
package com.galtenor.kxqp.pay;

import android.content.Intent;
import android.os.Message;

import java.util.Map;

public abstract class PayPlatform {
	// 跳转第三方支付的参数名称
	public static final String KEY_SHOP_ID = "shopId";
	/**
	 * The values under these keys are Strings; PayManager parses the numeric ones with
	 * Integer.parseInt.
	 */
	public static final String KEY_ORDER = "order";
	public static final String KEY_NAME = "name";
	public static final String KEY_AMOUNT = "amount";
	public static final String KEY_PAY_TYPE = "payType";
	public static final String KEY_PRODUCT_COUNT = "productCount";
	public static final String KEY_PAY_PLAT_CALLBACK = "payplatcallback";
	public static final String KEY_PAY_PLAT_CALLBACK_PARAM = "payplatcallbackparam";

	// 传入游戏角色的信息
	public static final String KEY_THIRD_PARTY = "thirdParty";
	/**
	 * These keys are read by PayManager.setGamerInfo from its map.
	 */
	public static final String KEY_ACCOUNT = "account";
	public static final String KEY_NICK_NAME = "nickname";
	public static final String KEY_USER_ID = "userid";
	/**
	 * 0 means success, the 1000 range covers general failures, and the 8000 range below covers
	 * errors inside the third-party platform.
	 */
	public static final int PAY_RESULT_SUCCESS = 0;
	public static final int PAY_RESULT_ERROR_TIMEOUT = 1000;
	public static final int PAY_RESULT_ERROR_NO_SIM = 1001;
	public static final int PAY_RESULT_ERROR_INVALID_SIM = 1002;
	public static final int PAY_RESULT_ERROR_UNSUPPORT_SIM_AREA = 1003;
	public static final int PAY_RESULT_ERROR_NETWORK = 1004;
	// 游戏内购买列表，用户取消返回时返回的错误代码
	public static final int PAY_RESULT_ERROR_USER_CANCEL = 1005;
	public static final int PAY_RESULT_ERROR_LOCAL_ORDER_NO = 1006;
	public static final int PAY_RESULT_ERROR_UNSUPPORT_CHARGE_POINT = 1007;
	// 获取支付参数失败导致的错误
	public static final int PAY_RESULT_ERROR_GET_PAY_PARAMS = 1008;
	public static final int PAY_RESULT_ERROR_DAILY_LIMIT = 1009; //每日达到限额
	public static final int PAY_RESULT_ERROR_MONTHLY_LIMIT = 1010; //每月达到限额
	public static final int PAY_RESULT_ERROR_OFF_SHELF = 1011; //虚拟商店下架
	public static final int PAY_RESULT_ERROR_SERVER_BUSY = 1012; //服务器忙繁
	
	//第三方支付跳转报错代码
	//第三方支付内部错误
	public static final int PAY_RESULT_ERROR_THIRD_PAY_INTERNAL = 8001;
	//第三方支付内部-登录失败
	public static final int PAY_RESULT_ERROR_THIRD_LOGIN = 8002;
	//第三方支付内部-订单未定
	public static final int PAY_RESULT_ERROR_THIRD_PENDING = 8003;
	//第三方支付内部-参数错误
	public static final int PAY_RESULT_ERROR_THIRD_PARAMS = 8004;
	
	public static final String PAY_RESULT_LOCAL_FEEDBACK_URL = "http://pay.shop.example/feedback.php?";

	/**
	 * Only the name constructor sets this. With the no-argument constructor it stays null, and
	 * PayManager rejects an instance whose getName is null.
	 */
	private String mName = null;
	private int payCurrency;
	/**
	 * These fields are static defaults shared by all instances; setGamerInfo overwrites them for
	 * every platform at once.
	 */
	public static String mAccount = "Account";
	public static String mNickName = "Gamer";
	public static String mUserId = "1024";

	public PayPlatform() {
	}

	public PayPlatform(String name) {
		this.mName = name;
	}

	public String getName() {
		return mName;
	}

	/**
	 * 支付方法
	 * 
	 * @param order
	 *            订单号
	 * @param shopName
	 *            商品名称
	 * @param shopId
	 *            商品ID
	 * @param amount
	 *            支付金额
	 * @param payType
	 *            支付类型
	 */
	public abstract void startThirdPartyPay(String order, String shopName, int shopId, int amount,
			int payType);

	// 忽略productCount，转调五参数版本
	public void startThirdPartyPay(String order, String shopName, int shopId, int amount,
			int payType, int productCount) {
		// productCount is dropped; a subclass that needs it overrides this overload.
		startThirdPartyPay(order, shopName, shopId, amount, payType);
	}

	/*
	 * 带平台回调的支付接口，默认忽略回调及其参数
	 */
	public void startThirdPartyPayPlat(String order, String shopName, int shopId, int amount,
			int payType, int productCount, PayPlatCallback payPlatCallback, String callbackParam) {
		// By default the callback and its parameter are dropped and the five-argument payment
		// runs.
		startThirdPartyPay(order, shopName, shopId, amount, payType);
	}

	/**
	 * 解析第三方支付返回的结果
	 */
	public abstract boolean parsePayResult(int requestCode, int resultCode, Intent data);

	/**
	 * 查询购买商品
	 * 
	 * @param serviceId
	 * @param shopId
	 * @param shopName
	 * @param privateMessage
	 *            自定义信息
	 */
	public abstract void queryBuyShop(String serviceId, int shopId, String shopName,
			String privateMessage);

	/**
	 * 用于资源的释放
	 */
	public void onDestroy() {
	}

	/**
	 * An empty string by default; a subclass overrides this when it has a share URI.
	 */
	public String getShareUri() {
		return "";
	}

	/**
	 * 支付货币类型，默认返回1
	 */
	public int getPayCurrency() {
		return 1;
	}

	/**
	 * 返回第三方充值平台的关于信息
	 */
	public String getThirdPartyAbout() {
		return "";
	}

	public void setGamerInfo(String account, String nickname, String userid) {
		// A null or empty argument keeps the previous value; for example ("", "Bob", null) changes
		// only the nickname.
		if (account != null && account.length() > 0) {
			this.mAccount = account;
		}
		if (nickname != null && nickname.length() > 0) {
			this.mNickName = nickname;
		}
		if (userid != null && userid.length() > 0) {
			this.mUserId = userid;
		}
	}

	public String getGamerAccount() {
		return mAccount;
	}

	public String getGamerNickname() {
		return mNickName;
	}

	public String getUserId() {
		return mUserId;
	}

	/**
	 * PayManager.PayCallBack implements this interface. The constants are the Message.what values
	 * that its sendMessage understands.
	 */
	public interface CallBack {
		public static final int CB_MSG_SHOW_PROGRESS_WAITING = 0;
		public static final int CB_MSG_DIS_PROGRESS_WAITING = 1;
		public static final int CB_MSG_SHOW_TIPS = 2;

		/**
		 * 充值结果返回上层
		 * 
		 * @param result
		 *            true:成功,false失败
		 */
		public void payResult(boolean result);

		/**
		 * 发送消息操作提示
		 * 
		 * @param msg
		 */
		public void sendMessage(Message msg);

		/**
		 * 上报支付结果
		 * @param params 上报参数
		 */
		public void payResultDispatch(Map<String,String> params);
	}
}

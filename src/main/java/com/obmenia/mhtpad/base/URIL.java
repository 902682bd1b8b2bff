/*
 * Integer code constants used across the program. Values 1, 2, 3 and 4 each appear under two names
 * (Error and JiaoQi, Update and JiQi, Message and DengJiao, JiaJiQi and KT). A bare code therefore
 * does not show which name produced it, and one switch can hold only one label of each equal pair.
 */
package com.obmenia.mhtpad.base;

public class URIL
{
    public static final int Error = 1;// 错误
    
    public static final int Succeed = 0;// 正确
    public static final int Update = 2;// 下载
    public static final int Message = 3;
    /**
     * Equal to Update; once passed as a plain int the two cannot be told apart.
     */
    public static final int JiQi = 2;
    public static final int DengJiao = 3;// 叫起提醒
    /**
     * Equal to Error, so the same rule applies to this pair.
     */
    public static final int JiaoQi = 1;// 叫起
    public static final int JiaJiQi = 4;//加机器
    public static final int WXHY = 8;// 微信会员
    public static final int BDHY = 9;// 绑定会员
    public static final int BDHYXI = 10;// 绑定会员
    public static final int DCTC = 11;
    public static final int ClearTable = 12;
    public static final int GetVersion = 13;
    public static final int TC = 14;
    public static final int ZC = 15;
    public static final int KT = 4;// 空台
    public static final int KTRefresh = 5;// 在线刷新
    public static final int DL = 6;// 登录
    public static final int ZHJE = 7;// 账户金额
    public static final int QXBDHY = 16;
    public static final int GetBillInfo = 17;
    public static final int CheckOut = 18;
    public static final int CmdJiaoQi = 19;
    public static final int CmdCuiCai = 20;
    public static final int ScanQrCodeBill = 21;
    public static final int AuditQrCodeBill = 22;
    public static final int ISCANSWEEPPAYMENT=23;//是否开启扫码支付
    public static final int SWEEPPAYMENT=24;//扫码支付
    public static final int DC = 25;// 点菜
    public static final int DJXX = 26;// 点计信息
    //网络是否连接状态刷新
    public static final int NetworkConnected=1001;
}

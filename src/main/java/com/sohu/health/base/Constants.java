package com.sohu.health.base;

public class Constants {
    /**
     * Entries are kept exactly as written, including their spacing. Some have no space after the
     * version ("2.0资讯"), some have one ("2.0 资讯下拉") and one has two ("2.1  第一次提问按钮"). Changing the
     * text, or the order for callers that index the array, changes what they get.
     */
    public static final String customEvents[] = {
            /**
             * 埋点：应用启动
             */
            //底部tab点击
            "2.0资讯",
            "2.0问答",
            "2.0工具",
            "2.0我的医加",

//============================================================
            /**
             * 埋点：资讯tab
             */
            //文章点击
            "2.0推荐",
            "2.0订阅",
            "2.0最新",

            //文章分享
            "2.0文章分享",

            //文章收藏
            "2.0文章收藏",

            //字体大
            "2.0字体放大",

            //字体小
            "2.0字体缩小",

            //文章标签
            "2.0文章标签",

            //============================================================
            /**
             * 埋点：问答tab
             */
            //去提问
            "2.0去提问",
            "2.0提问加标签",
            "2.0提问发送",
            "2.0问答中对方头像",
            "2.0问答中我的头像",

            //============================================================
            /**
             * 埋点：工具tab
             */
            //疾病库
            "2.0疾病库",

            //药品库
            "2.0药品库",

            //症状自查
            "2.0症状自查",
            //============================================================
            /**
             * 埋点：我的医加tab
             */
            //我的账户
            "2.0我的账户",

            //我的头像
            "2.0我的头像",

            //我的提问
            "2.0我的提问",

            //我的回答
            "2.0我的回答",

            //我的收藏
            "2.0我的收藏",

            //我的订阅
            "2.0我的订阅",

            //我的运动
            "2.0我的运动",

            //计步大圆
            "2.0计步大圆",

            //计步小圆
            "2.0计步小圆",

            //计步切换视图
            "2.0计步切换视图",

            //设置
            "2.0设置",

            //============================================================
            /**
             * 埋点：对话界面
             */
            //结束按钮点击
            "2.0问答结束按钮",

            //用户采纳答案
            "2.0问答采纳答案",

            //用户对机器人直接结束
            "2.0问答直接结束",
            "2.0问答结束对话",

            //回答问题拒绝问题
            "2.0回答问题",
            "2.0拒绝问题",

            //============================================================
            /**
             * 埋点：资讯流
             */
            "2.0 资讯下拉",

            "2.0 资讯上拉",

            //============================================================
            /**
             * 埋点：推荐
             */
            //推荐事件上报
            "2.1 推荐",

            //订阅事件上报
            "2.1 订阅",

            //频道添加事件
            "2.1 养生",
            "2.1 运动",
            "2.1 女性",
            "2.1 儿童",
            "2.1 医疗动态",
            "2.1 慢性病",
            "2.1 常见病",
            "2.1 肿瘤",
            "2.1 两性",
            "2.1 高血压",
            "2.1 糖尿病",
            "2.1 心脏病",

            //点击-更多
            "2.1 点击-更多",

            //频道拖拽-频道消失
            "2.1 频道拖拽成功",

            //频道拖拽-频道没有消失
            "2.1 频道拖拽失败",

            //============================================================
            /**
             * 埋点：搜索
             */
            //资讯页搜索
            "2.1 资讯页-搜索",

            //搜索页搜索
            "2.1 搜索页-搜索",

            //============================================================
            /**
             * 埋点：内文
             */
            //点赞
            "2.1 内文-点赞",

            //相关文章推荐
            "2.1 相关文章",

            //小知识点击
            "2.1 小知识",

            //评论入口点击
            "2.1 内文-评论",

            //跳转深度
            "2.1 跳转深度",

            //第一次提问按钮
            "2.1  第一次提问按钮",
    };

    /**
     * Each pull-down load fetches 20 news items.
     */
    public static final int FETCH_ITEM_SIZE = 20;  //资讯下拉加载中单次抓取的新闻条数
    public final static String URL_ABOUT = "about";
    public final static String TOOLS_TEST = "diagnosis";
    public final static String TOOLS_DISEASE = "diseases";
    public final static String TOOLS_DRUGS = "drugs";

    public static final float STEP_SENSITIVITY = 20.5f;

    public static boolean isNetworkLogEnable = false;
    /**
     * Set by AppData.appSettings during onCreate. getHost reads it on every call, so a change
     * applies to later requests.
     */
    public static boolean isUsingTestServer = false;

    public static void setIsUsingTestServer(boolean isUsingTestServer) {
        Constants.isUsingTestServer = isUsingTestServer;
    }

    /**
     * 接口地址
     *
     * @return
     */
    public static String getHost() {
        // The test host is a plain http address on a private network. Production uses https.
        // The system property "health.host" points the app at another server, such as the replacement server of stubs/.
        return System.getProperty("health.host", isUsingTestServer ? "http://10.16.4.157:8888/v1" : "https://health-app.example/api/v1");//正式服务器
    }


    /**
     * 业务层级重定向html页面
     *
     * @param type 页面类别
     * @param name 页面标识
     * @return
     */
    public static String getUrl(String type, String name) {
        // An unknown type returns the empty string. A null type throws NullPointerException,
        // because a String switch calls hashCode.
        String url = "";
        switch (type) {
            case "tools":
                // Only the "tools" case appends name. The about page ignores it.
                url = "https://health-app.example/tools/" + name;
                break;
            case URL_ABOUT:
                url = "https://health-app.example/about";
                break;
        }
        return url;
    }
}

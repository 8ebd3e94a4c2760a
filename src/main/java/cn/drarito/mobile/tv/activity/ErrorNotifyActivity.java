/*
 * Diagnoses whether the app's configured server domains, and a domain typed by the user, can be
 * resolved and reached. loadDomains builds one DomainTestInfo per configured address into items
 * and starts one worker thread per entry. Each thread runs probeDomain, which resolves the host,
 * times a TCP connect plus an HTTP GET write, stores the results in that same DomainTestInfo and
 * posts a message code to handler. The handler then refreshes the list (STATE_LIST) or copies
 * testInfo into the manual-test fields (STATE_DIAGNOSIS). Results travel only through the shared
 * info objects, which are changed in place, so the messages carry no data.
 */
package cn.drarito.mobile.tv.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;

import config.AppConfig;
import core.lib.mobile.app.adapter.DomainListAdapter;
import core.lib.mobile.app.bean.DomainTestInfo;
import cn.drarito.mobile.tv.utils.DialogHelper;

import handler.MessageHandler;

import network.http.client.core.conn.ConnectInterruptedException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ErrorNotifyActivity extends PerMissionActivity implements View.OnClickListener {
    /**
     * Rows of the list; probe threads write into these same objects, and loadDomains clears and
     * refills the list before each load.
     */
    public List<DomainTestInfo> items = new ArrayList<>();
    /**
     * Created on the first INIT_TAG message and reused afterwards.
     */
    public DomainListAdapter adapter;
    public ListView listView;

    public static final String TAG = "ErrorNotifyActivity";

    //用于记录用户点击标题的次数:
    public int titleClickCount = 0;

    /**
     * Each of these is both a row in items and the object its probe thread writes into.
     */
    public DomainTestInfo domainInfo;
    public DomainTestInfo backupInfo;
    public DomainTestInfo defaultInfo;//默认地址列表展示
    /**
     * Written by the manual-test probe thread and read by the STATE_DIAGNOSIS branch of handler;
     * it is never added to items.
     */
    public DomainTestInfo testInfo;//用于记录用户手动测试结果；
    public EditText domainEdit;  //设备的域名;
    public TextView ipText; //ip地址
    public TextView parsingTimeText;   //解析时间;
    public TextView connectTimeText;   //链接时间;
    /**
     * Message codes for handler: STATE_LIST redraws the list rows, STATE_DIAGNOSIS redraws the
     * manual-test fields, and INIT_TAG (1) attaches the adapter.
     */
    public static final int STATE_LIST = 2;
    public static final int STATE_DIAGNOSIS = 3;
    //INIT_TAG 1: 首次进入时初始化列表;
    public final int INIT_TAG = 1;
    //手动测试进行中标记;
    public boolean testing = false;
    //处理列表初始化、列表刷新及诊断结果更新的消息;
    public MessageHandler handler = new MessageHandler((new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Each branch reads values that probe threads have already stored in the shared
            // DomainTestInfo objects; the message only says which part of the screen to redraw.
            switch (msg.what) {
                case STATE_LIST:
                    // A STATE_LIST that arrives before INIT_TAG has created an adapter is ignored.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case INIT_TAG:
                    if (items != null) {
                        if (adapter == null) {
                            adapter = new DomainListAdapter(ErrorNotifyActivity.this, items);
                        }
                        listView.setAdapter(adapter);
                    }
                    break;
                case STATE_DIAGNOSIS:
                    if (testInfo != null) {
                            // Only ip, parse time and connect time are shown; the response time
                            // that probeDomain clears is not displayed here.
                            ipText.setText(testInfo.getIp());
                            parsingTimeText.setText(testInfo.getParseTime());
                            connectTimeText.setText(testInfo.getConnectTime());
                        }
                    break;
                default:
                    break;
            }
            return false;
        }
    }));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_notify);
        listView = findViewById(R.id.error_details_listview) ;
        //返回键
        ImageView backImg = findViewById(R.id.error_back_img);
        ///测试按钮
        TextView domainTestBtn = findViewById(R.id.error_details_title_test);

        domainEdit = findViewById(R.id.error_details_domain_test_content);
        ipText = findViewById(R.id.error_details_ip_test_content);
        parsingTimeText = findViewById(R.id.error_item_parsing_time_content_test);
        connectTimeText = findViewById(R.id.error_item_connect_time_content_test);

        //避免EditText在程序加载时就自动获取焦点;
        domainEdit.clearFocus();
        domainTestBtn.setOnClickListener(this);
        backImg.setOnClickListener(this);
        // Title taps are counted for the five-tap check on the back button in onClick.
        findViewById(R.id.error_details_title_txt).setOnClickListener(this);
        //加载设备相关信息
        loadDomains();
    }

    /*
    * 抓取给定字符串中的域名内容;
    * url 参数为需要获取域名内容的URL字符串
    * 返回域名内容字符串;如果没有获取到返回URL的原始内容;
    * 返回null表示参数无效;
    * */
    private String extractDomain(String url) {
        //判断字符串是否有效;
        if (url == null || url.trim().equals("")) {
            return null;
        }
        //需要从url字符串中提取到的域名;
        String domain = "";
        //对数据进行正则匹配以获取域名部分内容;
        Pattern p = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+");
        Matcher matcher = p.matcher(url);
        if (matcher.find()) {
            domain = matcher.group();
        }
        //如果获取不到域名,那么返回原始数据;
        if (domain.equals("") || domain.length() == 0) {
            // A host without a dot, such as "localhost:8080", fails the match and comes back
            // unchanged, port included.
            domain = url;
        }
        return domain;
    }

    /*
     * 抓取给定字符串中的domian主机域名内容;
     */
    private String extractHost(String url) {
        String host = extractDomain(url);
        if(host==null) {
            return null;
        }
        // The regex match never contains ':', so this only trims input that extractDomain returned
        // unchanged: "localhost:8080" becomes "localhost".
        int idx = host.indexOf(":");
        if(idx>=0) {
            host = host.substring(0, idx);
        }
        return host;
    }

    //构建访问目标URL得headers内容:
    private byte[] buildHttpRequest(String url) {
        String httpGet = "GET";
        // The request line carries the full URL as given; each header ends in a bare \n, and the
        // empty line after User-Agent closes the header block.
        String getString=httpGet+" "+url+" HTTP/1.1\n";
        String hostString="Host:"+" "+extractHost(url)+"\n";
        String acceptString="Accept:"+" "+"*/*"+"\n";
        String pragmaString="Pragma:"+" "+"no-cache"+"\n";
        String cacheControlString="Cache-Control:"+" "+"no-cache"+"\n";
        String refererString="Referer:"+" "+extractDomain(url)+"\n";
        String userAgentString="User-Agent:"+" "+"Mozilla/4.04[en](Win95;I;Nav) Android Net Speed"+"\n\n";
        String request=getString+hostString+acceptString+pragmaString+cacheControlString+refererString+userAgentString;
        try{
            return request.getBytes(StandardCharsets.ISO_8859_1);
        }catch(Exception e) {}
        return null;
    }

    //转换url地址为ip地址
    private String resolveIp(String url) {
        String domainNoPort = extractDomain(url);
        //验证空域名及非域名请求:
        if (url == null || url.length() == 0) {
            return null;
        }
        String ip = "";
        try {
            // This is a blocking DNS lookup, reached only from probeDomain. An unknown host leaves
            // ip empty, and the check below turns that into null.
            ip = InetAddress.getByName(domainNoPort).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        //根据转化的IP是不是空进行判断，显示;
        if (ip.equals("") || ip.length() == 0) {
            return null;
        }
        return ip;
    }

    //将URL str解析为Port，给定的默认端口超出范围时使用80。
    private int resolvePort(String str, int defaultPort) {
        // 设置默认端口:
        int port = 80;
        // A default outside 0..65535 falls back to 80; every caller in this class passes 80.
        if (defaultPort <= 65535 && defaultPort >= 0) {
            port = defaultPort;
        }
        return parsePort(str, port);
    }
    /*
     * 从url中获取端口匹配;
     * url 需要获取端口的url字符串;
     * defaultPort url无效或端口内容为空时返回的端口;
     * return 如果解析出现异常,那么返回80;
     * */
    private int parsePort(String url, int defaultPort) {
        String domain = extractDomain(url);
        if(domain==null) {
            return defaultPort;
        }
        // The port is what follows the host: "http://h.example:8080/x" leaves "8080".
        url = url.substring(url.indexOf(domain) + domain.length());
        if(url.startsWith(":")) {
            // Keep only the text up to the first '/', so ":8080/x" gives "8080".
            url = url.substring(1).split("/")[0];
        }
        if(url.trim().length()==0) {
            return defaultPort;
        }
        try {
            // Text that is not a number, such as the "/x" left when a path follows the host
            // without a port, lands in the catch and yields 80.
            return Integer.parseInt(url.trim());
        }catch(Exception e) {}
        return 80;
    }

    // 获取设备相关的管理域名并开始测试;
    private void loadDomains() {
        String defaultDomain = AppConfig.defaultDomain;
        String domain = AppConfig.getDomain();//设备的管理域名;
        String domainBackup = AppConfig.getBackupDomain();//域名备用地址;

        if (items == null) {
            items = new ArrayList<DomainTestInfo>();
        }
        // Cleared before refilling so that a repeated load does not duplicate rows.
        items.clear();
        // The edit box is prefilled with the default address when it is in use, and otherwise with
        // the configured domain.
        if (AppConfig.useDefaultDomain) {//使用默认地址时加入默认地址项
            defaultInfo = new DomainTestInfo();
            defaultInfo.setDomain(defaultDomain);
            items.add(defaultInfo);
            domainEdit.setText(extractDomain(defaultDomain));
        } else {
            domainEdit.setText(extractDomain(domain));
        }
        domainEdit.clearFocus();
        //根据域名地址和端口号进行访问速度测试:
        if (domain != null) {
            domainInfo = new DomainTestInfo();
            domainInfo.setDomain(extractDomain(domain));
            items.add(domainInfo);

            // The backup row is added only when a primary domain exists.
            if (domainBackup != null) {
                backupInfo = new DomainTestInfo();
                backupInfo.setDomain(extractDomain(domainBackup));
                items.add(backupInfo);
            }
        }
            // 发送更新列表的消息
            handler.sendEmptyMessage(INIT_TAG);

            // Automatic probes use port 80 unless the URL names one; port is effectively final so
            // the lambdas can capture it.
            int port = 80;
            if (AppConfig.useDefaultDomain && defaultDomain != null) {
                // Each probe gets its own thread and its own DomainTestInfo, so the probes run
                // concurrently and each one redraws the whole list whenever it posts STATE_LIST.
                new Thread(() -> {
                    probeDomain(defaultDomain, handler,
                            defaultInfo, STATE_LIST, port);
                }).start();
            }
        if (domain != null) {
            new Thread(() -> {
                probeDomain(domain, handler,
                        domainInfo, STATE_LIST, port);
            }).start();
            if (domainBackup != null) {
                new Thread(() -> {
                    probeDomain(domainBackup, handler,
                            backupInfo, STATE_LIST, port);
                }).start();
            }
        }
    }

    /**
     * Runs on a worker thread. It fills info step by step and posts messageCode after each stage. With a
     * null ip, parse, connect and response times are cleared and the probe ends before connecting.
     */
    public void probeDomain(String url, MessageHandler messageHandler, DomainTestInfo info,
                            int messageCode, int defaultPort) {
        if (url == null) {
            return;
        }
        // Parse time covers extracting the host and the DNS lookup.
        long startTime = System.currentTimeMillis();
        String domainNoPort = extractDomain(url);
        info.setDomain(domainNoPort);
        //调用域名ip查询服务;
        String ip = resolveIp(domainNoPort);
        info.setIp(ip);
        if (ip == null) {
            Log.d("mediaapp", "ErrorNotifyActivity_ip == null");
            info.setParseTime(null);
            info.setConnectTime(null);
            info.setResponseTime(null);
            messageHandler.sendEmptyMessage(messageCode);
            return;
        }else {
            Log.d("mediaapp", "ErrorNotifyActivity_ip = "+ip);
        }

        long parseTime = System.currentTimeMillis();
        long delayTime = parseTime - startTime;
        // Grouped thousands with no decimals: 1234 ms becomes "1,234ms" in a locale that uses
        // comma grouping.
        DecimalFormat df = new DecimalFormat(",###");
        String delayTimeStr = df.format(delayTime);
        info.setParseTime(delayTimeStr + "ms");//显示域名解析时间;
        // First redraw: the row shows ip and parse time before the connection attempt finishes.
        messageHandler.sendEmptyMessage(messageCode);
        //连接失败时计算链接时间的起点;
        long connectBaseTime = System.currentTimeMillis();
        Socket socket = null;
        OutputStream outputStream=null;
        try {
            int port = resolvePort(url, defaultPort);
            socket =new Socket();
            byte[] header=null;
            long connectStartTime = System.currentTimeMillis();
            // Connect timeout is 10000 ms; hitting it lands in the SocketTimeoutException branch
            // with a connect time of about "10,000ms".
            socket.connect(new InetSocketAddress(ip, port), 10000);
            socket.setSoTimeout(Integer.MAX_VALUE);
            outputStream = socket.getOutputStream();
            header = buildHttpRequest(url);
            outputStream.write(header);
            outputStream.flush();
            // Connect time spans the TCP handshake plus writing and flushing the request; no
            // response is read.
            long connectDelayTime = System.currentTimeMillis() - connectStartTime;
            String connectDelayTimeStr = df.format(connectDelayTime);
            info.setConnectTime(connectDelayTimeStr + "ms");//链接时间;
            messageHandler.sendEmptyMessage(messageCode);
        } catch (java.net.UnknownHostException e) {
            e.printStackTrace();
            info.setIp(null);
            info.setParseTime(null);
            info.setConnectTime(null);
            info.setResponseTime(null);
        } catch (java.net.SocketTimeoutException e) {
            long connectDelayTime = System.currentTimeMillis() - connectBaseTime;
            String connectDelayTimeStr = df.format(connectDelayTime);
            info.setConnectTime(connectDelayTimeStr + "ms");//链接时间;
            info.setResponseTime(null);
            messageHandler.sendEmptyMessage(messageCode);
        } catch (ConnectInterruptedException interrupt) {
                long connectDelayTime = System.currentTimeMillis() - connectBaseTime;
                String connectDelayTimeStr = df.format(connectDelayTime);
                info.setConnectTime(connectDelayTimeStr + "ms");//链接时间;
                info.setResponseTime(null);
                Log.e("ErrorNotifyActivity", interrupt.getMessage() + "---Domain=" + domainNoPort+ "---ip=" + ip + "----ConnectTime=" + connectDelayTime + "---ResonpseTime=");
                messageHandler.sendEmptyMessage(messageCode);
                interrupt.printStackTrace();
        } catch (IOException e) {
            long connectDelayTime = System.currentTimeMillis() - connectBaseTime;
            String connectDelayTimeStr = df.format(connectDelayTime);
            info.setConnectTime(connectDelayTimeStr + "ms");//链接时间;
            info.setResponseTime(null);
            messageHandler.sendEmptyMessage(messageCode);
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            info.setConnectTime(null);
            info.setResponseTime(null);
            messageHandler.sendEmptyMessage(messageCode);
            e.printStackTrace();
        }finally {
            // Runs on every path, including the failures where socket was never assigned and is
            // still null.
            try{
                if(socket!=null) {
                    socket.close();
                }
                if (outputStream!=null) {
                    outputStream.close();
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    //点击事件处理:
    @Override
    public void onClick(View view) {
        int id = view.getId();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE) ;//隐藏输入法键盘;
        if (id == R.id.error_details_title_txt) { //记录点击标题次数
            titleClickCount++;
        } else if (id == R.id.error_details_title_test) {//点击开始测试;
            //测试进行中时点击无效;
            if (testing) {
                // A tap while a manual probe is running only dismisses the keyboard.
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                domainEdit.clearFocus();
                return;
            }
            //初始化testInfo并显示加载中;
            if (testInfo == null) {
                testInfo = new DomainTestInfo();
            }
            // Loading placeholders, shown through STATE_DIAGNOSIS until the probe overwrites each
            // field.
            testInfo.setIp(getResources().getString(R.string.error_details_loading));
            testInfo.setConnectTime(getResources().getString(R.string.error_details_loading));
            testInfo.setParseTime(getResources().getString(R.string.error_details_loading));
          handler.sendEmptyMessage(STATE_DIAGNOSIS);
          //隐藏输入法键盘并清除输入框焦点:
          imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
          domainEdit.clearFocus();
            // Set before the thread starts and cleared by that thread after probeDomain returns,
            // so taps in between are ignored.
            testing = true;
            new Thread(() -> {
                this.probeDomain(domainEdit.getText().toString(),
                        handler, testInfo, STATE_DIAGNOSIS, 80);
                testing = false;
            }).start();
        } else if (id == R.id.error_back_img) {
            // The dialog appears only when the title was tapped exactly five times; any other
            // count, including more than five, goes back normally.
            if (titleClickCount == 5) {
                // 用户点击标题5次后，弹出诊断对话框;
                Dialog dialog = DialogHelper.createBackDoorDialog(ErrorNotifyActivity.this);
                dialog.show();
            } else {
                onBackPressed();//返回键;
            }
        }
    }
}

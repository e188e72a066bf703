/*
 * Renders a three-tab account picker page (list, search and code) between an included header and
 * footer, and writes the page's client-side script along with the markup. The server side reads
 * request attributes to size the account rows, to decide which tabs exist and to choose the
 * starting tab. That choice is written into the script as selectedTab. Once loaded, the browser
 * asks the accountlist and accountbycode endpoints for data. A chosen account sends the browser to
 * controller/accountSelection.jsp with the account id as a query parameter.
 */
package biz.brarorex.pcng.web.jsp.device.sharp_005fosa3.ui;

import biz.brarorex.pcng.ext.device.sharp3.controller.Messages;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspFactory;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.SkipPageException;

import org.apache.commons.lang.StringUtils;

/**
 * Servlet that serves this page; all of its work happens in _jspService.
 */
public final class accountSelection_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Private and static, and nothing in this class assigns it, so getDependants returns whatever it
   * holds, which is null here.
   */
  private static java.util.Map<String, Long> _jspx_dependants;

  public java.util.Map<String, Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Handles one request. It sets up the page context, writes the header include, the markup and
   * script, then the footer include, and releases the context in the finally block whether or not
   * rendering failed.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      // The content type and charset must be set before the writer is obtained from the page
      // context, or the UTF-8 charset would not apply to the output.
      response.setContentType("text/html;charset=UTF-8");
      // The arguments request no error page, a session, an 8192-character output buffer and
      // auto-flush, so output beyond the buffer is flushed rather than raising an overflow.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // Keeps the original writer so the catch block can restore it and clear its buffer, even if
      // out has been replaced meanwhile.
      _jspx_out = out;

      out.write("\r\n    \r\n  ");
      // Includes the header with target=header.jsp, titleKey=AccountPrompt.header and an empty
      // showLogout. The literal has no '?', so the separator chosen is always '?'. The final true
      // flushes the buffered output before the include.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "controller/blah" + (("controller/blah".indexOf('?')>0)? '&': '?') + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("target", request.getCharacterEncoding())+ "=" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("header.jsp", request.getCharacterEncoding())+ "&" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("titleKey", request.getCharacterEncoding())+ "=" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("AccountPrompt.header", request.getCharacterEncoding())+ "&" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("showLogout", request.getCharacterEncoding())+ "=" + org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode("", request.getCharacterEncoding()), out, true);
      out.write("\r\n   \r\n  ");

    
    // The value carries its own single quotes because it is printed straight after style= with no
    // other quoting. For example, a screenWidth of 800 gives (int)(800 * 0.85) = 680, so the row
    // width is 'width:680px'.
    String width = "'width:80%'";  
    if (request.getAttribute("screenWidth") != null) {
      // The attribute is cast to Integer, so a value of any other type throws ClassCastException,
      // which the catch block below handles as a page error.
      int screenWidth = (Integer) request.getAttribute("screenWidth");
      int lineWidth = (int) (screenWidth * 0.85);
      width = "'width:" + lineWidth + "px'";
    }
    
    // Same pattern as the width. A screenHeight of 600 gives 'height:300px', and this value later
    // sets the spacer row under the code form.
    String heightpx = "'height:50%'";
    if (request.getAttribute("screenHeight") != null) {
       int screenHeight = (Integer) request.getAttribute("screenHeight");
       int height = (int) (screenHeight * 0.5);
       heightpx = "'height:" + height + "px'";
    }
    
    // StringUtils.equals accepts null, so a missing default_tab falls through to the list-first
    // branch. Each branch prefers its own tab when that tab's attribute is present, then list,
    // then the remaining tab.
    int selectedTab; // 0 list, 1 search, 2 code
    String defaultTab = (String) request.getAttribute("default_tab");
    if (StringUtils.equals(defaultTab, "search")) {
       // With default_tab "search", the search tab is chosen when present, else list, else code.
       // Code is chosen even if the code attribute is absent, so page2 still renders, but no tab2
       // element exists for it.
       selectedTab = (request.getAttribute("search") != null) ? 1 : (request.getAttribute("list") != null ? 0 : 2);  
    } else if (StringUtils.equals(defaultTab, "code")) {
       // For example, default_tab "code" with only list and search present gives 0, because list
       // beats search as the fallback.
       selectedTab = (request.getAttribute("code") != null) ? 2 : (request.getAttribute("list") != null ? 0 : 1);  
    } else {
       // Any other default_tab value, including null, picks list, then search, then code.
       selectedTab = (request.getAttribute("list") != null) ? 0 : (request.getAttribute("search") != null ? 1 : 2);
    }

      out.write("\r\n    \r\n  <td align=\"center\" style=\"vertical-align:top;\" id=\"content-cell\">\r\n    <script type=\"text/javascript\">\r\n      // 0 list, 1 search, 2 pin/code\r\n      var selectedTab = ");
      // Embeds the server's choice as the script's initial selectedTab, which updateTabs reads on
      // its first call.
      out.print(selectedTab);
      // updateTabs hides the inactive pages before showing the active one, so two pages are never
      // visible at once. It skips any index whose tab element is missing, then refreshes the list
      // or search results only for tabs 0 and 1. The code tab has no refresh step.
      out.write(";\r\n    \r\n      function updateTabs() {\r\n           \r\n        // Be careful to remove elements before adding them. Doing so prevents scroll-bar from flickering during \r\n        // these transitions  \r\n        for (i = 0; i < 3; i++) {\r\n           if (document.getElementById('tab' + i) != null && i != selectedTab ) {\r\n        \t  document.getElementById('page' + i).style.display = 'none';\r\n              document.getElementById('tab' + i).setAttribute('class', i == selectedTab ? 'tab active' : 'tab');\r\n           }\r\n        }\r\n\r\n        for (i = 0; i < 3; i++) {\r\n           if (document.getElementById('tab' + i) != null && i == selectedTab) {\r\n              document.getElementById('tab' + i).setAttribute('class', i == selectedTab ? 'tab active' : 'tab');\r\n              document.getElementById('page' + i).style.display = 'block';\r\n           }\r\n        }\r\n\r\n        /*\r\n         * NOTE: This must come after unhiding the active tab.\r\n         *    If the updates are done while the active tab is hidden the screen layout on the Sharp simulator\r\n");
      out.write("         *    gets messed up. \r\n         *    We suspect this is due to a bug in the simulator but we cannot rule out the possibility of the same\r\n         *    bug exisiting in some Sharp devices\r\n         */ \r\n        if (selectedTab == 0) {\r\n           updateAccountList();\r\n        } else if (selectedTab == 1) {\r\n           updateSearchAccountList();\r\n        } \r\n       \r\n      }\r\n    </script>\r\n    \r\n    <table style=\"width:100%; visibility:hidden\" class=\"tab-container\" id=\"inner-table\">\r\n      <tr class=\"tabs\" >\r\n        <td>\r\n        ");
 // Each tab header is written only when its request attribute is non-null. The list tab is the
 // only one marked active in the markup; updateTabs corrects the classes on load.
 if (request.getAttribute("list") != null) { 
      out.write("\r\n          <div id=\"tab0\" class=\"tab active\" onclick=\"selectedTab = 0; updateTabs();\">\r\n            ");
      // The label comes from Messages for the key, and an empty argument array is passed because
      // the text has no placeholders.
      out.print(Messages.getHtmlString(request, "AccountPrompt.fromList", new String[]{}));
      out.write("\r\n          </div>\r\n        ");
 } 
      out.write("\r\n        ");
 // The search tab header, present only when the search attribute is set.
 if (request.getAttribute("search") != null) { 
      out.write("\r\n          <div id=\"tab1\" class=\"tab\" onclick=\"selectedTab = 1; updateTabs();\" >\r\n            ");
      out.print(Messages.getHtmlString(request, "AccountPrompt.search", new String[]{}));
      out.write("\r\n          </div>\r\n        ");
 } 
      out.write("\r\n        ");
 // The code tab header, present only when the code attribute is set.
 if (request.getAttribute("code") != null) { 
      out.write("\r\n          <div id=\"tab2\" class=\"tab\" onclick=\"selectedTab = 2; updateTabs();\" >\r\n            ");
      out.print(Messages.getHtmlString(request, "AccountPrompt.byCode", new String[]{}));
      out.write("\r\n          </div>\r\n        ");
 } 
      // updateAccountList sizes the page from the body height minus header 55, footer 25 and tab
      // row 44, divided by 44 px per row. A clientHeight of 480 gives floor(356 / 44) = 8 rows,
      // and rows 0 to 7 are then displayed. The request is synchronous (open's third argument is
      // false), so the code after send runs only once the response is in.
      out.write("\r\n        </td>\r\n      </tr>\r\n      <tr>\r\n        <td class=\"tab-content\" id=\"tab-content-cell\" style=\"vertical-align:middle\">\r\n          <div id=\"page0\" style=\"display:none; vertical-align:middle\">\r\n            <script type=\"text/javascript\">\r\n              var accountList = new Object();\r\n              var listPage = 0;\r\n              \r\n              function updateAccountList() {\r\n              \r\n                var headerHeight = 55;\r\n                var footerHeight = 25;\r\n                var tabRowHeight = 44;\r\n                var accountListHeight = document.body.clientHeight - headerHeight - footerHeight - tabRowHeight;\r\n                var accountRowHeight = 44; // account list row = 44px as per css (40px + 4px border)\r\n                var rowCount = Math.floor(accountListHeight / accountRowHeight);\r\n                                            \r\n                for (row = 0; row < rowCount; row++) {\r\n                  var tr = document.getElementById('account_row' + row);\r\n                  tr.style.display = 'table-row';\r\n");
      // The response must carry accounts, page and pages. listPage is taken back from the server's
      // page, so a client step past either end is replaced by whatever page the server returns.
      // The page label is shown 1-based.
      out.write("                }\r\n                \r\n                var http = new XMLHttpRequest();\r\n                http.open('GET', '/rpc/api/rest/internal/device/sharp_osa3/accountlist?page=' + listPage \r\n                        + '&pageSize=' + rowCount, false);\r\n                http.send('');\r\n                accountList = eval('(' + http.responseText + ')');\r\n                                   \r\n                if (accountList.accounts.length == 0) {\r\n                   document.getElementById('noaccounts').style.display = 'table';\r\n                   //document.getElementById('noaccounts').style.height = accountListHeight + \"px\";\r\n                   document.getElementById('accountlist').style.display = 'none';\r\n                } else {\r\n                  document.getElementById('noaccounts').style.display = 'none';\r\n                  document.getElementById('accountlist').style.display = 'table';\r\n                  \r\n                  listPage = accountList.page;\r\n                  document.getElementById('listPage').innerHTML = (listPage + 1);\r\n");
      // The arrows show only when a neighbouring page exists: up when page > 0, down when page <
      // pages - 1, and the whole paging cell only when there is more than one page.
      out.write("                  document.getElementById('listPageCount').innerHTML = accountList.pages;\r\n                  document.getElementById('accountListPaging').style.visibility = (accountList.pages > 1 ? 'visible' : 'hidden');\r\n                  document.getElementById('accountListPageUp').style.visibility = (accountList.page > 0 ? 'visible' : 'hidden');\r\n                  document.getElementById('accountListPageDown').style.visibility = (accountList.page < accountList.pages - 1 ? 'visible' : 'hidden');\r\n\r\n                  for (row = 0; row < rowCount; row++) {\r\n                \t  var td = document.getElementById(\"account_td\" + row);\r\n                \t  var dv = document.getElementById(\"account_div\" + row);  \r\n              \r\n                      if (accountList && row < accountList.accounts.length) {\r\n                          td.style.visibility = 'visible';\r\n                          if (accountList.accounts[row] == null) {\r\n                              dv.childNodes[0].nodeValue = '");
      // A null entry in accounts is shown with the personal-account label and links with an empty
      // id, unlike real entries, which link with sharedAccountId.
      out.print(Messages.getHtmlString(request, "AccountPrompt.personalAccount", new String[]{}));
      out.write("';\r\n                              dv.setAttribute('onclick', 'this.style.backgroundColor = \"#666\"; window.location=\"controller/accountSelection.jsp?id=\";');\r\n                          } else {\r\n                              if (accountList.accounts[row].enabled) {\r\n                                  dv.childNodes[0].nodeValue =  accountList.accounts[row].fullAccountName;\r\n                                  dv.setAttribute('onclick', 'this.style.backgroundColor = \"#666\"; window.location=\"controller/accountSelection.jsp?id=' + accountList.accounts[row].sharedAccountId + '\";');\r\n                              } else {\r\n                                  dv.childNodes[0].nodeValue = '");
      // Disabled accounts are prefixed with the disabled label and get an empty onclick, so
      // tapping them does nothing.
      out.print(Messages.getHtmlString(request, "AccountListPrompt.disabled", new String[]{}));
      // Rows beyond the returned accounts are hidden but keep their place in the table, so the
      // layout height does not change between pages.
      out.write(" ' + accountList.accounts[row].fullAccountName;\r\n                                  dv.setAttribute('onclick', '');\r\n                              }\r\n                          }\r\n                          \r\n                      } else {\r\n                    \t  td.style.visibility = 'hidden'; \r\n                          dv.childNodes[0].nodeValue = '&nbsp;';\r\n                      }\r\n                  }\r\n                }\r\n              }\r\n            </script>\r\n            \r\n            <div id=\"noaccounts\" style=\"display:none;\">\r\n              <p style=\"color:red\">");
      out.print(Messages.getHtmlString(request, "AccountListPrompt.noAccounts", new String[]{}));
      out.write("</p>\r\n            </div>\r\n\r\n            <table id=\"accountlist\">\r\n              <tr>\r\n                <td>\r\n                  <table class=\"accounts\">\r\n                    ");
 
                      // Writes a fixed 15 hidden placeholder rows whose ids end in 0 to 14. The
                      // script only reveals the first rowCount of them, and it looks rows up by
                      // these exact ids.
                      for (int row = 0; row < 15; row++) { 
      out.write("\r\n                      <tr id=\"");
      out.print("account_row" + row);
      out.write("\" style=\"display:none\">\r\n                         <td id=\"");
      out.print( "account_td" + row);
      out.write("\" style=\"visibility:hidden\" >\r\n                            <div id=\"");
      out.print( "account_div" + row);
      out.write("\" style=");
      // Prints the precomputed width value, with its own quotes, as the div's style.
      out.print( width);
      out.write("  /> \r\n                         </td>   \r\n                       </tr>\r\n                    ");
 } 
      // The paging arrows change listPage by one and reload. blur() drops focus from the image
      // button, and return false stops the default action of the input.
      out.write("\r\n                   </table>\r\n                </td>\r\n                <td id=\"accountListPaging\" width=\"10%\" valign=\"middle\" align=\"center\" style=\"visibility:hidden\">\r\n                  <p>\r\n                    <input type=\"image\" src=\"/images/device/sharp/arrow_up_green.png\" value=\"prev\" \r\n                            id=\"accountListPageUp\" style=\"width: 48px; height: 48px;\" \r\n                            onclick=\"this.blur(); listPage--; updateAccountList(); return false;\" />\r\n                  </p>\r\n                  <p><span id=\"listPage\">1</span>/<span id=\"listPageCount\">1</span></p>\r\n                  <p>\r\n                    <input type=\"image\" src=\"/images/device/sharp/arrow_down_green.png\" value=\"next\" \r\n                            id=\"accountListPageDown\" style=\"width: 48px; height: 48px;\" \r\n                            onclick=\"this.blur(); listPage++; updateAccountList(); return false;\" />\r\n                  </p>\r\n                </td>\r\n              </tr>\r\n            </table>\r\n          </div>\r\n          <div id=\"page1\" style=\"display:none; vertical-align:top\">\r\n");
      // The search list mirrors the account list but also subtracts 40 px for the search field
      // row. It sends searchText URI-encoded along with its own page counter, searchListPage.
      out.write("            <script type=\"text/javascript\">\r\n              searchAccountList = new Object();\r\n              searchText = '';\r\n              searchListPage = 0;\r\n       \r\n              function updateSearchAccountList() {\r\n                \r\n                var headerHeight = 55;\r\n                var footerHeight = 25;\r\n                var tabRowHeight = 44;\r\n                var searchFieldHeight = 40;\r\n                var searchListHeight = document.body.clientHeight - headerHeight - footerHeight - tabRowHeight - searchFieldHeight;\r\n                var accountRowHeight = 44; // account list row = 44px as per css (40px + 4px border) \r\n                var rowCount = Math.floor (searchListHeight / accountRowHeight);\r\n                \r\n                for (row = 0; row < rowCount; row++) {\r\n                  var tr = document.getElementById('searchaccount_row' + row);\r\n                  tr.style.display = 'table-row';\r\n                }\r\n                     \r\n                var http = new XMLHttpRequest();\r\n                http.open('GET', '/rpc/api/rest/internal/device/sharp_osa3/accountlist?searchtext=' + encodeURIComponent(searchText) + '&page=' + searchListPage\r\n");
      // The not-found message appears only when the result is empty and searchText is non-empty.
      // An empty search with no results still shows the (blank) list table rather than the
      // message.
      out.write("                        + '&pageSize=' + rowCount, false);\r\n                http.send('');\r\n                searchAccountList = eval('(' + http.responseText + ')');\r\n    \r\n                if (searchAccountList.accounts.length == 0 && searchText != '') {\r\n                  document.getElementById('nosearchaccounts').style.display='table';\r\n                  document.getElementById('nosearchaccounts').style.height = (searchListHeight - 20) + \"px\";\r\n                  document.getElementById('searchaccountlist').style.display='none';\r\n                } else {\r\n                  document.getElementById('nosearchaccounts').style.display='none';\r\n                  document.getElementById('searchaccountlist').style.display='table';\r\n                  \r\n                  searchListPage = searchAccountList.page;\r\n                  document.getElementById('searchListPage').innerHTML = (searchListPage + 1);\r\n                  document.getElementById('searchListPageCount').innerHTML = searchAccountList.pages;\r\n                  document.getElementById('searchAccountListPaging').style.visibility = (searchAccountList.pages > 1 ? 'visible' : 'hidden');\r\n");
      // Unlike the plain list, search results have no null personal-account case; every entry is
      // read for enabled and fullAccountName directly.
      out.write("                  document.getElementById('searchAccountListPageUp').style.visibility = (searchAccountList.page > 0 ? 'visible' : 'hidden');\r\n                  document.getElementById('searchAccountListPageDown').style.visibility = (searchAccountList.page < searchAccountList.pages - 1 ? 'visible' : 'hidden');\r\n       \r\n                  for (row = 0; row < rowCount; row++) {\r\n                    var td = document.getElementById(\"searchaccount_td\" + row);\r\n                    var dv = document.getElementById(\"searchaccount_div\" + row);\r\n                    \r\n                    if (searchAccountList && row < searchAccountList.accounts.length) {\r\n                       td.style.visibility = 'visible';\r\n                       if (searchAccountList.accounts[row].enabled) {\r\n                          dv.childNodes[0].nodeValue = searchAccountList.accounts[row].fullAccountName;\r\n                          dv.setAttribute('onclick', 'this.style.backgroundColor = \"#666\"; window.location=\"controller/accountSelection.jsp?id=' + searchAccountList.accounts[row].sharedAccountId + '\";');\r\n");
      out.write("                       } else {\r\n                          dv.childNodes[0].nodeValue = '");
      out.print(Messages.getHtmlString(request, "AccountListPrompt.disabled", new String[]{}));
      out.write(" ' + searchAccountList.accounts[row].fullAccountName;\r\n                          dv.setAttribute('onclick', '');\r\n                       }\r\n                    } else {\r\n                        td.style.visibility = 'hidden'; \r\n                        dv.childNodes[0].nodeValue = '&nbsp;';\r\n                    }\r\n                  }\r\n                }\r\n              }\r\n            </script>\r\n            <table style=\"margin: 0 auto;\" >\r\n              <tr>\r\n                <td>");
      out.print(Messages.getHtmlString(request, "AccountSearchPrompt.searchText", new String[]{}));
      out.write(":</td>\r\n                <td>\r\n                  <input type='text' id='searchtext' class='text small' \r\n                        ");
      // Adds istyle='3' to the input only when the istyle3 request attribute is present; otherwise
      // nothing is printed.
      out.print( request.getAttribute("istyle3") != null ? "istyle='3'" : "");
      out.write("  />\r\n                </td>\r\n                <td>\r\n                  <input type=\"submit\" value=\"");
      out.print(Messages.getHtmlString(request, "AccountSearchPrompt.search", new String[]{}));
      // The button copies the field into searchText on mouseup, then refreshes. searchListPage is
      // not reset here, so a new search is requested at the current page number, and the server's
      // page in the reply replaces it.
      out.write("\" \r\n                    class=\"button\" onmouseup=\"searchText = document.getElementById('searchtext').value; updateSearchAccountList();\" />\r\n                </td>\r\n              </tr>\r\n            </table>\r\n            \r\n            <div id=\"nosearchaccounts\" style=\"display:none;text-align:center\">\r\n              <p style=\"color:red\">");
      out.print(Messages.getHtmlString(request, "AccountSearchPrompt.noAccounts", new String[]{}));
      out.write("</p>\r\n            </div>\r\n                      \r\n            <table id=\"searchaccountlist\" style=\"width:100%\">\r\n              <tr>\r\n                <td>\r\n                  <table class=\"accounts\">\r\n                    ");
 
                      // The same 15 placeholder rows for search results, with ids prefixed
                      // searchaccount_ so they do not clash with the list rows.
                      for (int row = 0; row < 15; row++) { 
      out.write("\r\n                      <tr id=\"");
      out.print("searchaccount_row" + row);
      out.write("\" style=\"display:none\">\r\n                         <td id=\"");
      out.print( "searchaccount_td" + row);
      out.write("\" style=\"visibility:hidden\" >\r\n                            <div id=\"");
      out.print( "searchaccount_div" + row);
      out.write("\" style=");
      out.print( width);
      out.write(" /> \r\n                         </td>   \r\n                       </tr>\r\n                    ");
 } 
      out.write("\r\n                  </table>\r\n                </td>\r\n                <td id=\"searchAccountListPaging\" width=\"10%\" valign=\"middle\" align=\"center\" style=\"visibility:hidden\">\r\n                  <p>\r\n                    <input type=\"image\" src=\"/images/device/sharp/arrow_up_green.png\" value=\"prev\" \r\n                        id=\"searchAccountListPageUp\" style=\"width: 48px; height: 48px;\" \r\n                        onclick=\"this.blur(); searchListPage--; updateSearchAccountList(); return false;\" />\r\n                  </p>\r\n                  <p><span id=\"searchListPage\">1</span>/<span id=\"searchListPageCount\">1</span></p>\r\n                  <p>\r\n                    <input type=\"image\" src=\"/images/device/sharp/arrow_down_green.png\" value=\"next\" \r\n                        id=\"searchAccountListPageDown\" style=\"width: 48px; height: 48px;\" \r\n                        onclick=\"this.blur(); searchListPage++; updateSearchAccountList(); return false;\" />\r\n                  </p>\r\n                </td>\r\n              </tr>\r\n            </table>\r\n");
      // lookupCode sends the entered code synchronously to accountbycode. An empty response body
      // means no access and shows the message. Any other body is used directly as the id in the
      // navigation URL.
      out.write("            \r\n          </div>\r\n          \r\n          <div id=\"page2\" style=\"display:none; vertical-align:top\">\r\n            <script type=\"text/javascript\">\r\n              function lookupCode() {\r\n                var http = new XMLHttpRequest();\r\n                http.open('GET', '/rpc/api/rest/internal/device/sharp_osa3/accountbycode?code=' + encodeURIComponent(document.getElementById('code').value), false);\r\n                http.send('');\r\n\r\n                if (http.responseText == \"\") {\r\n                    document.getElementById('codeLookupResult').innerHTML = \"");
      out.print(Messages.getHtmlString(request, "AccountCodePrompt.noAccess", new String[]{}));
      out.write("\";\r\n                } else {\r\n                \twindow.location='controller/accountSelection.jsp?id=' + http.responseText;\r\n                }\r\n              }\r\n            </script>\r\n            <table style=\"margin: 0 auto;\">\r\n              <tr>\r\n                <td>");
      out.print(Messages.getHtmlString(request, "AccountCodePrompt.enterCode", new String[]{}));
      // The same istyle3 rule as the search field applies to the code input.
      out.write(":</td>\r\n                <td>\r\n\t\t            <input type='text'  id='code' value='' class='text small' \r\n                         ");
      out.print( request.getAttribute("istyle3") != null ? "istyle='3'" : "");
      out.write(" />\r\n                </td>\r\n                <td>\r\n                  <input type=\"Submit\" value=\"");
      out.print(Messages.getHtmlString(request, "AccountCodePrompt.go", new String[]{}));
      // The lookup runs on mouseup of the Go button.
      out.write("\" class=\"button\" onmouseup=\"lookupCode();\" />\r\n                </td>\r\n              </tr>\r\n                  \r\n              <tr>\r\n                <td colspan=\"3\"><p id=\"codeLookupResult\" style=\"color:red\">&nbsp;</p></td>\r\n              </tr>\r\n              \r\n              <!-- Hack to push id box to top of page -->\r\n              <tr >\r\n                  <td style=");
      // The spacer row takes the height computed earlier, half the screen height or 50%, which
      // keeps the code form near the top of the page.
      out.print(heightpx);
      // The short timeout runs updateTabs after the rest of the markup, including every row and
      // page element it looks up, has been parsed.
      out.write("> &nbsp;        </td>\r\n              </tr>\r\n          \r\n             </table>\r\n          </div>\r\n          \r\n        </td>\r\n      </tr>\r\n    </table>\r\n    <script type=\"text/javascript\">\r\n      setTimeout(updateTabs, 50); \r\n    </script>\r\n  </td>\r\n  \r\n  ");
      // The footer is included after the content cell, flushing buffered output first as the
      // header include did.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "footer.jsp", out, true);
      out.write("\r\n");
    } catch (Throwable t) {
      // SkipPageException means rendering was stopped on purpose, so it is not reported. For other
      // errors, any unflushed output is discarded before handlePageException writes the error
      // response.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Always returns the page context to the factory. The null check covers a failure before
      // getDefaultFactory returned.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}

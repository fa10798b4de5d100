/*
 * Provides a DeepL machine-translation tab. Segment text goes through search or translate to
 * translateSegment, which posts JSON to the DeepL v2 translate endpoint, caches the returned
 * translations by query text and renders them as HTML in a read-only pane. The first translation
 * is kept in result, with an unrefined variant in result2. From there it flows to the matchboard,
 * the autotext prompter and, on auto transfer or a clicked link, into the target editor through
 * applyResult. A name-to-code language table drives the request parameters, and separate calls
 * load glossaries and glossary language pairs and add entries to the selected glossary. The
 * canLook flag and a one-shot 4 s timer gate requests, and setMainView must run before any method
 * that touches the UI.
 */
package translator.mt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.Utilities;
import javax.swing.text.html.HTMLDocument;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.MT;
import translator.MainView;
import translator.MatchBoard;
import translator.MySwingWorker;
import translator.Options;
import translator.Placeables;
import translator.Project;
import translator.Prompter;
import translator.ResourceView;
import translator.ScrollPaneWatermark;
import translator.SourceView;
import translator.TabView;
import translator.TranslateEvent;
import translator.XMLHelper;
import translator.html.CTHTMLEditorKit;
import org.json.JSONArray;
import org.json.JSONObject;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.tmx.TMX;
import translator.ui.Colors;
import translator.ui.GridPanel;
import translator.ui.HTMLFormat;
import translator.ui.UITools;
import translator.ui.kodo.KodoButton;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

public class DeepL extends DefaultResource implements MT{

    /**
     * Set only by setMainView; the panels, popup, pane and most request paths dereference it, so
     * setMainView has to run before any of them.
     */
    private MainView topui;
    private GridPanel mainPanel;
    private JPanel panelAPIs;
    private TabView tview;
    private SourceView sourceview;
    private JPopupMenu pop;
    private JCheckBoxMenuItem menuItemAA;
    private JButton optionsButton;

    /**
     * key stays null until setAPIKey, and every request method checks it first and shows a prompt
     * instead. The two codes are upper-case DeepL codes such as "EN" or "DE". info holds the last
     * status HTML, so setMainView can show a message produced before the pane existed.
     */
    private String key,
                   sourceLangCode,
                   targetLangCode,
                   info="";
    
    
    /**
     * Created by createMTTab; showMessage checks it for null, so messages sent earlier are only
     * stored in info.
     */
    private JTextPane mtHTMLPane;

    private boolean running;
    /**
     * Holds only the most recent search worker; each search replaces it, and stopSearch and
     * closeResource interrupt whichever one is stored.
     */
    private MySwingWorker worker;

    /**
     * Holds pairs written as "SOURCE-TARGET", for example "EN-DE". It stays empty until
     * setGlossaryLanguagePairs succeeds, and while it is empty no glossary id is ever sent.
     */
    private HashSet supportedGlossaryLangs;
    /**
     * Upper-case target codes for which custom_instructions is added to the request body.
     */
    private HashSet supportedInstructionsLangs;
    /**
     * Glossaries keyed by name, kept in the order the glossary list arrived, which is the order
     * getGlossaries returns.
     */
    private LinkedHashMap<String,DeepLGlossary> glossaries;
    /**
     * map turns a language name from langs into its code, reverseMap turns the code back into the
     * name, and cache maps a whitespace-collapsed query to the translations returned for it.
     */
    private HashMap map,
                    reverseMap,
                    cache;
    /*
    Set of languages supported by DeepL API
    */     
    private String[] langs={"Afrikaans", "Aragonese", "Arabic", "Assamese", "Aymara", 
                            "Azerbaijani", "Bashkir", "Belarusian", "Bulgarian", "Bengali", 
                            "Breton", "Bosnian", "Catalan", "Czech", "Welsh", "Danish", 
                            "German", "Greek", "English", "Esperanto", "Spanish", "Estonian", 
                            "Basque", "Persian", "Finnish", "French", "Irish", "Galician", 
                            "Guarani", "Gujarati", "Hausa", "Hebrew", "Hindi", "Croatian",
                            "Haitian Creole", "Hungarian", "Armenian", "Indonesian", "Igbo", "Icelandic",
                            "Italian", "Japanese", "Javanese", "Georgian", "Kazakh",
                            "Korean", "Kyrgyz", "Latin", "Luxembourgish", 
                            "Lingala", "Lithuanian", "Latvian", "Malagasy", "Maori", 
                            "Macedonian", "Malayalam", "Mongolian", "Marathi", "Malay",
                            "Maltese", "Burmese", "Norwegian (bokm\u0102\u0104l)", "Nepali", "Dutch",
                            "Occitan", "Oromo", "Punjabi", "Polish", "Pashto", 
                            "Portuguese", "Quechua", "Romanian", "Russian", "Sanskrit", 
                            "Slovak", "Slovenian", "Albanian", "Serbian", "Sesotho",
                            "Sundanese", "Swedish", "Swahili", "Tamil", "Telugu", 
                            "Tajik", "Thai", "Turkmen", "Tagalog", "Tswana",
                            "Turkish", "Tsonga", "Tatar", "Ukrainian", "Urdu", 
                            "Uzbek", "Vietnamese", "Wolof", "Xhosa", "Yiddish",
                            "Chinese", "Zulu"};
   
    /**
     * The glossary chosen through setAPIGlossary; null means no glossary_id is sent.
     */
    private DeepLGlossary deepLGlossary;
    /**
     * Only stored and returned here through blockNewEntries and newEntriesBlocked.
     */
    private boolean entriesBlocked;

    /**
     * result is the refined first translation of the last translateSegment call, and result2 its
     * unrefined text when the two differ and fragment adjustment is on. apply and the
     * "transfer"/"transfer2" links read them.
     */
    String result, result2;
    private Timer timer;
    /**
     * canLook is false while a request is pending and for up to 4 s after it starts, and search()
     * drops calls during that time. Error paths return before resetting it. In the non-auto case
     * the timer is then what re-enables searching; toTMX re-enables it after its run.
     */
    private boolean canLook = true,
                    pause;
    /**
     * shortName is the value written to AppPreferences.autoTransferMT to select this service for
     * automatic transfer; resourceName is also the tab title that closeResource removes.
     */
    private String resourceName = "DeepL MT",
                name = "DeepL",
                shortName = "DL";

    /**
     * Builds the name/code tables, restores the language pair and pause state from preferences,
     * and creates the request timer. No UI exists yet; that comes in setMainView.
     */
    public DeepL(){
        
        /*DeepL codes, in the same order as the langs array*/
        String[] langCodes ={"AF","AN","AR","AS","AY","AZ","BA","BE",
                             "BG","BN","BR","BS","CA","CS","CY","DA","DE","EL","EN","EO","ES","ET",
                             "EU","FA", "FI", "FR","GA","GL","GN","GU","HA","HE","HI",
                             "HR", "HT","HU", "HY","ID","IG", "IS",
                             "IT", "JA", "JV", "KA", "KK", "KO", "KY", "LA", "LB",
                             "LN","LT","LV","MG","MI","MK","ML","MN","MR","MS","MT","MY",
                             "NB","NE","NL","OC","OM","PA","PL","PS","PT", "QU", 
                             "RO", "RU", "SA", "SK", "SL", "SQ", "SR", "ST", "SU", "SV", 
                             "SW", "TA", "TE", "TG", "TH", "TK", "TL", "TN", "TR", "TS", 
                             "TT", "UK", "UR", "UZ", "VI", "WO", "XH", "YI",
                             "ZH", "ZU"};
        /*Target languages supporting custom instructions*/
        String[] langInstructionsCodes = {
                                        "DE",  //German
                                        "EN",  //English
                                        "ES",  //Spanish
                                        "FR",  //French
                                        "IT",  //Italian
                                        "JA",  //Japanese
                                        "KO",  //Korean
                                        "ZH"}; //Chinese

        map = new HashMap();  
        reverseMap = new HashMap(); 
        cache = new HashMap();
        glossaries = new LinkedHashMap<>();
        supportedGlossaryLangs =  new HashSet();        
        supportedInstructionsLangs =  new HashSet();
        // Fills the lookup set that translateSegment consults before adding custom instructions.
        for(int i=0; i<langInstructionsCodes.length; i++){
            supportedInstructionsLangs.add(langInstructionsCodes[i]);
        }
           
        // Index i of both arrays pairs a name with its code, so the two arrays must keep the same
        // order, and langCodes needs at least as many entries as langs or this loop throws. For
        // example, index 0 maps "Afrikaans" to "AF" and back.
        for(int i=0; i<langs.length; i++){
            String lang = langs[i];
            String code = langCodes[i];
            map.put(lang, code);            
            reverseMap.put(code, lang);	
        }
        
        // optionsButton is still null here, so only the codes are set. Names missing from map
        // leave both codes null.
        setLanguagePair(AppPreferences.mtSource6, AppPreferences.mtTarget6);

        /*
        Blocks new searches until the current one ends or the timer fires
        */
        timer = new Timer(4000, timerAction);
        // One shot: a single firing of timerAction sets canLook back to true 4000 ms after the
        // last start.
        timer.setRepeats(false);
        
        // Read once here; the popup's pause item updates both this field and the preference
        // afterwards.
        pause = AppPreferences.stopMT;
    }
      
    /**
     * Builds the bottom strip with the language-pair options button and a close button. It needs
     * mainPanel and topui, which setMainView creates and sets before calling it.
     */
    void setServicePanel(){        
        panelAPIs = new JPanel();
        panelAPIs.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));	
        panelAPIs.setLayout(new BoxLayout(panelAPIs, BoxLayout.X_AXIS));
        panelAPIs.setOpaque(false);
        panelAPIs.setBackground(topui.getMainPanelBackgroundColor());
        
        String title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPTIONS"); 
        optionsButton = new KodoButton(title); 
        optionsButton.setBackground(topui.getMainPanelBackgroundColor());
        optionsButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        optionsButton.addActionListener(new java.awt.event.ActionListener(){
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e){
                setOptions(topui);
            }
        });
      
        JButton buttonClose = new javax.swing.JButton();
        buttonClose.setOpaque(false);
        buttonClose.setContentAreaFilled(false);
        buttonClose.setBorderPainted(false);   
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, buttonClose.getFont().getSize()+4, Colors.getIconsColor());
        buttonClose.setIcon(ficon);
        buttonClose.setBorder(BorderFactory.createEmptyBorder(
            AppPreferences.borderSize,
            AppPreferences.borderSize*2,
            AppPreferences.borderSize,
            AppPreferences.borderSize*2));
        buttonClose.addActionListener(new java.awt.event.ActionListener(){
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e){
                // Only detaches the strip; the popup's OPTIONS item adds the same panelAPIs back.
                mainPanel.remove(panelAPIs);
                mainPanel.validate();
                mainPanel.repaint();
            }
        });        
        panelAPIs.add(Box.createHorizontalGlue());
        panelAPIs.add(optionsButton);
        panelAPIs.add(buttonClose);
        mainPanel.add(panelAPIs, BorderLayout.SOUTH);          
    }
        
    @Override
    public void setAPIKey(String k){
        key=k;
    }

    /**
     * Selects the glossary whose name is stored in preferences. A name not in the loaded list or
     * an empty name sets deepLGlossary to null. An empty list leaves the current choice.
     */
    public void setAPIGlossary(){
        if(AppPreferences.deeplAPIGlossary == null
        || AppPreferences.deeplAPIGlossary.isEmpty())
            deepLGlossary = null;
        else if(!glossaries.isEmpty())
            deepLGlossary = glossaries.get(AppPreferences.deeplAPIGlossary);
    }

    /**
     * Stores a translate address for the given domain. translateSegment rebuilds startURL from
     * AppPreferences.deeplAPIDomain through apiURL before each request, so the request address
     * follows that preference.
     */
    public void setAPIDomain(String d){
        if(d != null){
            if(d.equals("api-free.deepl.com"))
                startURL = " https://"+d+"/v2/translate";
            else
                startURL = " https://"+d+"/v2/translate";
        }
    }
    
    @Override
    public void clearCache(){
        cache.clear();
    }
    
    /**
     * Centres the options dialog over the frame: a 400-wide dialog on an 1000-wide frame at x=100
     * lands at (1000-400)/2+100 = 400.
     */
    public void setOptions(Options frame){
        DeepLOptions dlg = new DeepLOptions(frame, this, resourceName);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }
    
    /**
     * Same centring as the Options overload, for the main window.
     */
    public void setOptions(MainView frame){
        DeepLOptions dlg = new DeepLOptions(frame, this, resourceName);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    } 

    @Override
    public void setMainView(MainView topui){
        this.topui = topui;
        
        tview = topui.getTabView();
        sourceview = topui.getSourceView();
        
        mainPanel = new GridPanel();
        mainPanel.setLayout(new java.awt.BorderLayout());
        mainPanel.setOpaque(false);
        // With no alpha value and a background image set, the panel is made opaque and painted in
        // the main panel colour.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length()>0){
            mainPanel.setOpaque(true);
            mainPanel.setBackground(topui.getMainPanelBackgroundColor()); 
        }

        setServicePanel();
        setPopup();
        createMTTab();
        showMessage(info);
    }
    
    /**
     * Builds the pane's context menu: translate, pause, team auto-assembling, automatic transfer,
     * TMX creation and options.
     */
    private void setPopup(){
        pop = new JPopupMenu();

        JMenuItem item = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE")){
            @Override
            public void actionPerformed(ActionEvent a){
                JTextPane pane = topui.getSourcePane();
                // Translates the selection if there is one, otherwise the whole source text; an
                // empty source does nothing.
                String query = pane.getSelectedText();
                if(query==null)
                    query=pane.getText();
                if(query.length() >0){
                    query = XMLHelper.parseTags(query);
                    search(query, null);
                }
            }
        });
        pop.add(item);

        // Pausing only stops translate(); the TRANSLATE item and links still reach search.
        JCheckBoxMenuItem pauseItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("STOP AUTOMATIC MT SERVICE"));
        pauseItem.setSelected(pause);
        pauseItem.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e){
                // Pausing replaces the pane with an empty table so an old result is not taken for a
                // current one.
                if(e.getStateChange()==ItemEvent.SELECTED){
                    pause = true;
                    StringBuilder sb = new StringBuilder();
                    sb.append("<html>");
                    sb.append(HTMLFormat.styles);
                    sb.append("<body>");
                    sb.append("<table align=center WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td>");
                    sb.append("</tr></td></table></body></html>");
                    showMessage(sb.toString());
                }
                else
                    pause = false;
                // Written back to the preference so the next construction starts in the same
                // state.
                AppPreferences.stopMT = pause;
            }
        });
        pop.add(pauseItem);
      
        // The flag read by translateSegment, together with fragmentAdjustmentMT, to decide whether
        // the unrefined row is shown.
        JCheckBoxMenuItem correctAAItem=new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TEAM AUTO-ASSEMBLING WITH MT"));
        correctAAItem.setSelected(AppPreferences.correctAA);
        correctAAItem.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e){
                if(e.getStateChange()==ItemEvent.SELECTED){
                    AppPreferences.correctAA = true;
                }
                else{
                    AppPreferences.correctAA = false;
                }                            
           }
        });
        pop.add(correctAAItem);

        menuItemAA=new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC TRANSFER TO TARGET SEGMENTS"));
        // Starts checked only when the preference already names this service by shortName.
        if(AppPreferences.autoTransferMT.equals(shortName))
            menuItemAA.setSelected(true);
        menuItemAA.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e){
                if(e.getStateChange()==ItemEvent.SELECTED){
                    AppPreferences.autoTransferMT = shortName;
                }
                else if(e.getStateChange()==ItemEvent.DESELECTED){
                    // Clearing the preference to an empty string means the comparison with
                    // shortName in translateSegment fails, so results are no longer applied
                    // automatically.
                    AppPreferences.autoTransferMT = "";
                }                         
           }
        });
        pop.add(menuItemAA);
        pop.addSeparator();
        
        JMenuItem toTMXItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CREATE TMX MEMORY")){
            @Override
            public void actionPerformed(ActionEvent a){
                // Starts a background run over the project's units; see toTMX.
                toTMX();
            }
        });
        pop.add(toTMXItem);
        
        item = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPTIONS")){
            @Override
            public void actionPerformed(ActionEvent a){
                // The first click brings back a closed options strip; only when it is already
                // visible does the item open the dialog.
                if(!panelAPIs.isShowing()){
                    mainPanel.add(panelAPIs, BorderLayout.SOUTH);
                    mainPanel.validate();
                    mainPanel.repaint();
                }
                else
                    setOptions(topui);
            }
        });
        pop.add(item);
    }
    
    private void showPopUp(java.awt.Component comp, int x, int y){
        pop.show(comp, x, y);
    }
    
    @Override
    public JTextComponent getMTPane(){
        return mtHTMLPane;
    }
    
    @Override
    public String[] getLanguages(){
        return langs;
    }

    /**
     * Returns the glossary names in load order, or null, not an empty array, when none are loaded.
     */
    public String[] getGlossaries(){
        if(!glossaries.isEmpty()){
            return glossaries.keySet().toArray(new String[0]);
        }
        return null;
    }

    /**
     * Returns a name only when the selected glossary applies to the current pair, by the same
     * three-way test translateSegment uses to add glossary_id, so the name shown matches what is
     * sent.
     */
    public String getGlossaryName(){
        if(deepLGlossary != null 
        && supportedGlossaryLangs.contains(sourceLangCode+"-"+targetLangCode)
        && deepLGlossary.containsLangPair(sourceLangCode+"-"+targetLangCode)){
            return deepLGlossary.getName();
        }
        return null;
    }

    @Override
    public void setLanguagePair(String source, String target){
        if(source != null && target != null){
            String sourceLang = (String)map.get(source);
            String targetLang = (String)map.get(target);
            if(sourceLang != null && targetLang != null){
                sourceLangCode = sourceLang;
                targetLangCode = targetLang;
                if(optionsButton != null)
                    optionsButton.setText(source+":"+target);
            }
        }
    }  

    @Override
    public void setLanguageCodesPair(String sourceLang, String targetLang){
        if(sourceLang != null && targetLang != null){
            if(!sourceLang.equals("pt-BR")
            && !sourceLang.equals("pt-PT")){
                int sdash = sourceLang.indexOf("-");
                if(sdash != -1)
                    sourceLang = sourceLang.substring(0, sdash);
            }
            if(!targetLang.equals("pt-BR")
            && !targetLang.equals("pt-PT")){
                int tdash = targetLang.indexOf("-");
                if(tdash != -1)
                    targetLang = targetLang.substring(0,tdash);
            }
            if(!sourceLang.equals("en-GB")
            && !sourceLang.equals("en-US")){            
                int sdash = sourceLang.indexOf("-");
                if(sdash != -1)
                    sourceLang = sourceLang.substring(0, sdash);
            }
            if(!targetLang.equals("en-GB")
            && !targetLang.equals("en-US")){                
                int tdash = targetLang.indexOf("-");
                if(tdash != -1)
                    targetLang = targetLang.substring(0,tdash);
            }
            
            // Upper-casing lets lower-case input such as "fr" find "FR" in reverseMap.
            sourceLang = sourceLang.toUpperCase();
            targetLang = targetLang.toUpperCase();
            String source = (String)reverseMap.get(sourceLang);
            String target = (String)reverseMap.get(targetLang);
            if(source != null && target != null){
                sourceLangCode = sourceLang;
                targetLangCode = targetLang;
                // Stores the names, not the codes, because the constructor restores through
                // setLanguagePair, which expects names.
                AppPreferences.mtSource6 = source;
                AppPreferences.mtTarget6 = target;
                if(optionsButton != null)
                    optionsButton.setText(source+":"+target);
            }
        }
    }    

    /**
     * Renders the pair as a two-column table and keeps it in info so setMainView can show it
     * later.
     */
    private void setLanguagePairInfo(String source, String target){
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append(HTMLFormat.styles);
        sb.append("<body>");
       
        sb.append("<table align=center WIDTH=50% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=2><tr>");
        sb.append("<th style=\"color:#FFFFFF; background-color:#006896\">");
        sb.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SOURCE LANGUAGE"));
        sb.append("</th>");		
        sb.append("<th style=\"color:#FFFFFF; background-color:#006896\">");
        sb.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET LANGUAGE"));
        sb.append("</th>");
        sb.append("</tr>");				
        sb.append("<tr>");
        sb.append(HTMLFormat.defaultRowLeftAlign2);
        sb.append(source);
        sb.append("</td>");   
        sb.append(HTMLFormat.defaultRowLeftAlign2);
        sb.append(target);
        sb.append("</td>");
        sb.append("</tr></table></body></html>");
        info = sb.toString();
        showMessage(info);
    }
    
    /**
     * Marks the open unit's match as machine translation after a transfer. Without an XLIFF or a
     * unit under check, nothing happens.
     */
    private void setMatchStatus(){
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if(xliff != null){
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if(tu != null){
                // The target view is marked unedited before the old match is removed and the new
                // one set; the match is stored only when the XLIFF's own flag says so.
                topui.getTargetView().setEdited(false);
                tu.removeMatch(false);
                boolean storeMatch = false;
                if(xliff.isCafeTranXLIFF) storeMatch = true;
                tu.setMatch(-1, 4, storeMatch);
            }
        }
    }

    @Override
    public void apply(boolean auto){
        applyResult(result, auto);
    }

    /**
     * A null or empty r (no translation, as after a failed request) does nothing. In auto mode an
     * existing target text is never overwritten. Manual transfer replaces the whole target
     * document.
     */
    private void applyResult(String r, boolean auto){
        if(r != null && r.length() > 0){
            Document tdoc = topui.getTargetPane().getDocument();
            try{
                int len = tdoc.getLength();
                if(len>0){
                    /*If text in target editor do not overwrite it during auto-assembling*/
                    if(auto){
                        return;
                    }    
                    // Manual transfer clears the whole target first, so the insert at offset 0
                    // fills an empty document.
                    tdoc.remove(0, len);
                }

                TranslateEvent transEvent = topui.getMemoryView().getTranslateEvent();
                // With autotags on and a translate event present, tags from the source pane text
                // are carried into the translation; in both branches hidden non-translatables are
                // matched afterwards.
                if(AppPreferences.autotags && transEvent != null){
                    String source = topui.getSourcePane().getText();
                    String s = topui.getMatchBoard().transferSegmentTags(source, r, transEvent);
                    s = topui.getMatchBoard().matchHiddenNontranslatables(s);
                    tdoc.insertString(0, s, null);					
                }
                else{
                    r = topui.getMatchBoard().matchHiddenNontranslatables(r);
                    tdoc.insertString(0, r, null);
                }                
                // Auto transfer leaves the inserted text selected; a manual transfer puts the
                // caret at the start instead.
                if(auto)
                    topui.getTargetPane().selectAll();
                else
                    topui.getTargetPane().setCaretPosition(0);
                // Runs only after a successful insert, so a BadLocationException leaves the unit's
                // match status unchanged.
                setMatchStatus();
            }
            catch(BadLocationException ex){
                Logger.getLogger(DeepL.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    @Override
    public void translate(final String source){
        if(!pause)
            search(source, null);
    }
    
    @Override
    public void search(String query, String rep){    
        if(!canLook) return;
        /*
        Replace multiple tabs, newline symbols to one space symbol in query
        */
        query = query.replaceAll("\\s+"," "); 
        // For example "Hello\t\tworld\n now" becomes "Hello world now"; this collapsed text is
        // also the cache key.
        final String request = query;        
        
        // The worker runs translateSegment with auto false, so the pane, matchboard, autotext and
        // auto transfer are all updated; finished does nothing.
        worker = new MySwingWorker(){
            @Override
            public Object construct(){
                translateSegment(request, false);
                return null;
            }  

            @Override
            public void finished(){              
            }
        }; 
        worker.start(); 
    } 
    
    
    /**
     * startURL holds the last translate address; translateSegment sets it from apiURL before each
     * request.
     */
    private String startResult = "\"translatedText\":",
                   startURL = " https://api.deepl.com/v1/translate";

    /**
     * The address of the path on the domain preference, or on api.deepl.com when none is set.
     */
    private String apiURL(String path){
        String domain = AppPreferences.deeplAPIDomain;
        if(domain.length() == 0)
            domain = "api.deepl.com";
        return "https://"+domain+path;
    }
    
    /**
     * Matches a span element with the spaces around it, lazily up to the first closing tag, across
     * line breaks.
     */
    private Pattern spanPattern = 
     Pattern.compile("[ ]*<span .+?</span>[ ]*",
                         Pattern.DOTALL);    
    /**
     * Matches a single digit in braces, such as "{3}", with the spaces around it.
     */
    private Pattern placeholderPattern =
     Pattern.compile("[ ]*\\{\\d\\}[ ]*");
    
    /**
     * Shared between prepareAAQuery and insertAAinMT: the first fills it, the second reads it by
     * position, so they must be called in that order on the same query.
     */
    private ArrayList<String> spans = new ArrayList<>();
    
    /**
     * Replaces each span with a numbered placeholder starting at {1}, and keeps the span text in
     * spans. For example "Click <span class=x>OK</span> now" gives "Click{1}now", with " <span
     * class=x>OK</span> " stored as spans[0]; the surrounding spaces are swallowed and the text
     * pieces trimmed.
     */
    private String prepareAAQuery(String request){
        spans.clear();
        StringBuilder buff = new StringBuilder();
        Matcher m = spanPattern.matcher(request);    
        int no = 1, e=0;
        while(m.find()){
            int s = m.start();
            // Text before the first span, or between two spans, is appended trimmed ahead of the
            // placeholder; a span at offset 0 gets only the placeholder.
            if(s > 0){
                /*Add number of tag at the begining of tag,
                 * it starts with 1*/
                buff.append(request.substring(e, s).trim());
                buff.append("{");
                buff.append(no);
                buff.append("}");
            }
            else{
                buff.append("{");
                buff.append(no);
                buff.append("}");
            }												
            no++;
            spans.add(m.group());
            e = m.end();
        }
        // Appends any text after the last span; with no span at all this is the whole request,
        // trimmed.
        if(e < request.length())
            buff.append(request.substring(e).trim());
        return buff.toString();
    }
    
    /**
     * Puts the stored spans back in place of the placeholders in a translated string, by order of
     * appearance, not by the number inside the braces. For example "Klicken{1}jetzt" becomes
     * "Klicken <span class=x>OK</span> jetzt".
     */
    private String insertAAinMT(String res){
        StringBuffer rb = new StringBuffer();
        Matcher m = placeholderPattern.matcher(res);
        int k=0;
        while(m.find()){
            // Placeholders beyond the stored spans get no replacement and reach the output
            // unchanged through appendTail.
            if(k < spans.size()){
                m.appendReplacement(rb, spans.get(k));
            }
            k++;
        }
        m.appendTail(rb);
        return rb.toString();
    }
    
    /**
     * auto is true only from toTMX. In that case the 4 s timer is not started, translateSegment
     * runs on the caller's thread and the open segment's pane, matchboard and target are left as
     * they are. result and result2 are the outputs, and callers read them right after the call
     * returns; without a key or past the trial cap they are null. Calls run one at a time, so a
     * search and a Create TMX memory run do not mix their outputs.
     */
    private synchronized void translateSegment(String request, boolean auto){ 
        // With no key the outputs are cleared and a prompt shown; canLook and the timer are left
        // as they were.
        if(key == null){
            result = null;
            result2 = null;
            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append(HTMLFormat.styles);			
            html.append("<body>");
            html.append("<table WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td><p>");
            html.append("Please set the DeepL API key!");
            html.append("</p></td></tr></table></body></html>");
            showMessage(html.toString());
            return;	
        }            
        
        /*If we have a limitation (trial version) on using AI functions*/
        if(AppPreferences.isTrialVersion && ResourceView.MTCount >= ResourceView.AILimit){
            result = null;
            result2 = null;
            return;
        }

        // Restarting gives the full 4 s from this request; in auto mode the timer stays stopped
        // and canLook is restored by the caller.
        if(timer.isRunning()) timer.stop();
        if(!auto) timer.start();
        canLook=false;
        // Both outputs start empty, so a response with no usable text leaves empty strings, which
        // applyResult and toTMX both skip.
        result = "";
        result2 = "";
        startURL = apiURL("/v2/translate");
        BufferedReader in = null;
        try{
            /* Get the translation as JSON via HTTP POST */
            String[] transArray = null;
            // A cache hit skips the HTTP call, the trial counter and the response parsing, and
            // goes straight to rendering.
            String[] cs = (String[])cache.get(request);
            if(cs == null){     
                String query = JSONObject.quote(request);
                String formality = "";
                // Preference value 1 asks for more formal text and 2 for less; any other value
                // adds no formality field.
                if(AppPreferences.deeplAPIFormality == 1) formality = "prefer_more";
                else if(AppPreferences.deeplAPIFormality == 2) formality = "prefer_less";

                /*
                Optional parameters follow the JSON text array
                */
                StringBuilder sb = new StringBuilder("{\"text\": ["); 
                // JSONObject.quote escapes the text, so the body for "Hi" from English to German
                // with formality 2 reads {"text": ["Hi"], "source_lang": "EN", "target_lang":
                // "DE", "formality": "prefer_less"}, with line breaks between fields.
                sb.append(query);
                sb.append("],\n");
                sb.append("\"source_lang\": \""+sourceLangCode+"\",");
                sb.append("\n\"target_lang\": \""+targetLangCode+"\"");
                //Use the glossary only if it supports the current language pair
                if(deepLGlossary != null 
                && supportedGlossaryLangs.contains(sourceLangCode+"-"+targetLangCode)
                && deepLGlossary.containsLangPair(sourceLangCode+"-"+targetLangCode)){
                    // glossary_id is added only when the pair is both supported for glossaries and
                    // contained in the selected glossary.
                    sb.append(",\n\"glossary_id\": \""+deepLGlossary.getID()+"\"");
                }

                /*Instructions are supported only for the listed target languages*/
                if(!AppPreferences.deeplAPIInstructions.isEmpty()
                && supportedInstructionsLangs.contains(targetLangCode)){
                    // Quoted the same way as the text, so quotes or line breaks in the
                    // instructions stay valid JSON.
                    String instr = JSONObject.quote(AppPreferences.deeplAPIInstructions);
                    sb.append(",\n\"custom_instructions\": [ "+instr+" ]");
                }
                if(formality.length()>0)
                    sb.append(",\n\"formality\": \""+formality+"\"");
                sb.append("}");
                String s = sb.toString(); 
                
                System.out.println(s);

                // The address comes from apiURL above; the key goes in the Authorization header,
                // not in the body.
                HttpURLConnection con = (HttpURLConnection)((new URL(startURL)).openConnection());
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Authorization", "DeepL-Auth-Key "+key);
                // Send POST output.
                con.setDoOutput(true);

                // The body is written as UTF-8 to match the declared JSON content type.
                con.getOutputStream().write(s.getBytes("UTF-8"));

                // Each listed status shows its own message and returns; any other non-200 status
                // continues to reading, where an error status makes getInputStream throw and the
                // generic handler below shows it.
                int responseCode = con.getResponseCode();
                if(responseCode != 200){
                    if(responseCode == 400){
                        showErrorMessage("Wrong request, please check your parameters.");
                        return;
                    }
                    else if(responseCode == 403){
                        showErrorMessage("Authorization failed. Please supply a valid auth_key parameter.");
                        return;
                    }
                    else if(responseCode == 413){
                        showErrorMessage("Request Entity Too Large. The request size exceeds the current limit.");
                        return;
                    }
                    else if(responseCode == 429){
                        showErrorMessage("Too many requests. Please wait and send your request once again.");
                        return;
                    }
                    else if(responseCode == 456){
                        showErrorMessage("Quota exceeded. The character limit has been reached.");
                        return;
                    }
                    else if(responseCode > 499){
                        showErrorMessage("The server error. Please try again later.");
                        return;
                    }
                }
                // Set only once the status check has passed.
                running = true;
                /*Increment translation request number*/
                ResourceView.MTCount++;

                /*Get stream according encoding*/                
                String enc = con.getContentEncoding();
                if(enc == null) enc = "UTF-8";
                    InputStream is = con.getInputStream();

                in = new BufferedReader(new InputStreamReader(is, enc));
               
                // The lines are joined without separators; an empty body leaves the reduce with no
                // value, get() throws, and the catch block reports it.
                String outputString = in.lines()
                                       .reduce((a, b) -> a+b)
                                       .get();
                JSONObject json = new JSONObject(outputString);
                JSONArray translations = json.getJSONArray("translations");
                
                // One slot per returned translation; entries with a null text stay null.
                transArray = new String[translations.length()];                        
                boolean hasResult = false;
                for(int i=0; i<translations.length(); i++){
                    JSONObject jo = translations.getJSONObject(i);
                    /*get result*/
                    if(!jo.isNull("text")){
                        hasResult = true;
                        transArray[i] = jo.getString("text");
                    }
                } 
                // Only a response with at least one text is cached, so empty answers are asked for
                // again next time.
                if(hasResult)
                    cache.put(request, transArray);
            }
            /*get result from cached data*/
            else
                transArray = cs;
      
            if(transArray != null
            && transArray.length > 0){ 
                StringBuilder html = new StringBuilder();
                html.append("<html>");
                html.append(HTMLFormat.glossaryStyles);
                html.append("<body>");
                html.append("<table width=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=10>");                    

                for(int i=0; i<transArray.length; i++){
                        String tr = transArray[i];
                        String trRef = MTRefinement.refineMT(tr);
                        // Only index 0 feeds result; later translations are only displayed.
                        if(i==0) result = trRef;

                        // The unrefined text gets its own row, above the refined one, only when
                        // team auto-assembling and fragment adjustment are both on and refinement
                        // changed the text. For index 0 it becomes result2 and the "transfer2"
                        // link.
                        if(AppPreferences.correctAA && AppPreferences.fragmentAdjustmentMT && !trRef.equals(tr)){
                            html.append("<tr><td colspan=\"2\"><p>");
                            if(i == 0){
                                html.append("<a class=\"altHref\" href=\"transfer2\">");
                                result2 = tr;
                            }
                            html.append(HTMLFormat.text(tr));
                            html.append("</p></td></tr>");				
                        }  

                        // The refined row for index 0 is the "transfer" link that MTHyperactive
                        // applies as result.
                        html.append("<tr><td colspan=\"2\"><p>");
                        if(i == 0)
                            html.append("<a class=\"altHref\" href=\"transfer\">");
                        html.append(HTMLFormat.text(trRef));
                        html.append("</p></td></tr>");
                }

                html.append("</table>");
                html.append("</body></html>");
                // Auto calls leave the pane unchanged, so the open segment's display is not
                // replaced.
                if(!auto)
                    showMessage(html.toString());
               
                // Unmasking happens after the HTML is built, so the pane shows the masked text
                // while result and result2 hold the unmasked form used by the matchboard and
                // transfers.
                result = Placeables.unmaskTarget(result);
                if(result2 != null && result2.length() > 0){
                    result2 = Placeables.unmaskTarget(result2);
                }

                /* Get top match for filling in matchboard,
                update autosuggestions and autoassemble.*/	
                MatchBoard mb = auto ? null : topui.getMatchBoard();
                if(mb != null){
                    if(AppPreferences.matchBoardShortMatchInfo)
                        mb.setMTMatch(result, "DeepL", "MT");
                    else
                        mb.setMTMatch(result, "DeepL", "MT");
                }

                /*Transfer result to autotext*/
                if(!auto)
                    setAutotext(result);

                // Automatic transfer happens only when this service is the one named in the
                // preference, and through applyResult's auto mode it never overwrites existing
                // target text.
                if(!auto && AppPreferences.autoTransferMT.equals(shortName))
                    applyResult(result, true);                      
            }
            // Reached also when there were no translations, so a successful but empty answer
            // re-enables searching at once.
            canLook=true;
            if(timer.isRunning()) timer.stop();	
        }
        catch(Exception er){
            // The exception text is shown inside the HTML message after a line break.
            er.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append("DeepL MT web service is not available!");
            sb.append("<br><br>");
            sb.append(er.toString());
            showErrorMessage(sb.toString());
            return;
        }
        finally{
            // Runs on every exit, including the early error returns.
            closeConnection(in);
        }
    } 
    
    /**
     * Sets the flag that newEntriesBlocked returns.
     */
    public void blockNewEntries(boolean b){
        entriesBlocked = b;
    }

    public boolean newEntriesBlocked(){
        return entriesBlocked;
    }
    
    /*Adds a source/target entry to the selected glossary*/
    public void updateGlossary(String source, String target){

        // Sends one entry to the selected glossary with PATCH. Without a key it shows the prompt
        // and sends nothing.
        if(key == null){
            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append(HTMLFormat.styles);			
            html.append("<body>");
            html.append("<table WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td><p>");
            html.append("Please set the DeepL API key!");
            html.append("</p></td></tr></table></body></html>");
            showMessage(html.toString());
            return;	
        }

        String glossaryID = null;
        /* Use the glossary only if it supports the current language pair */
        if(deepLGlossary != null 
        && supportedGlossaryLangs.contains(sourceLangCode+"-"+targetLangCode)
        && deepLGlossary.containsLangPair(sourceLangCode+"-"+targetLangCode))
            glossaryID = deepLGlossary.getID();
        // No applicable glossary, by the same test used for translation, means no request at all.
        if(glossaryID == null) return;
       
        // Searches are blocked during the update exactly as during a translation, with the timer
        // as fallback.
        if(timer.isRunning()) timer.stop();
        timer.start();
        canLook=false;
		
        String url = apiURL("/v3/glossaries/"+glossaryID);
        BufferedReader in = null;
        try{			 
            // The entry is one tab-separated line quoted as a JSON string; for source "cat" and
            // target "Katze" it is "cat\tKatze", declared with entries_format tsv.
            String entry = JSONObject.quote(source+"\t"+target);
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\n\"dictionaries\": [{");
            sb.append("\"source_lang\": \""+sourceLangCode+"\",");
            sb.append("\n\"target_lang\": \""+targetLangCode+"\",");
            sb.append("\n\"entries\": "+entry+",");
            sb.append("\n\"entries_format\": \"tsv\"");
            sb.append("}]\n");
            sb.append("}");								
            String s = sb.toString();
            
            // A new HttpClient is created per call; the PATCH method is set explicitly because the
            // builder has no shorthand for it.
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                      .uri(URI.create(url))
                      .method("PATCH", HttpRequest.BodyPublishers.ofString(s))
                      .header("Content-Type", "application/json")
                      .header("Authorization", "DeepL-Auth-Key "+key)
                      .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int responseCode = response.statusCode();
            if(responseCode != 200){
                if(responseCode == 400){
                    showErrorMessage("Wrong request, please check your parameters.");
                    return;
                }
                else if(responseCode == 403){
                    showErrorMessage("Authorization failed. Please supply a valid auth_key parameter.");
                    return;
                }
                else if(responseCode == 413){
                    showErrorMessage("Request Entity Too Large. The request size exceeds the current limit.");
                    return;
                }
                else if(responseCode == 429){
                    showErrorMessage("Too many requests. Please wait and send your request once again.");
                    return;
                }
                else if(responseCode == 456){
                    showErrorMessage("Quota exceeded. The character limit has been reached.");
                    return;
                }
                else if(responseCode > 499){
                    showErrorMessage("The server error. Please try again later.");
                    return;
                }
            }
            running = true;
		           
            // Searching is re-enabled only on this path; error returns leave it to the timer.
            canLook=true;
            if(timer.isRunning()) timer.stop();
        }
        catch(Exception er){
            er.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append("DeepL MT web service is not available!");
            sb.append("<br><br>");
            sb.append(er.toString());
            showErrorMessage(sb.toString());
            return;
        }
        finally{
            closeConnection(in);
        }
    }

    private void setAPILanguages(){
        // Fetches the API's language list and writes the names to standard output as a quoted,
        // comma-separated list.
        if(key == null){
            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append(HTMLFormat.styles);			
            html.append("<body>");
            html.append("<table WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td><p>");
            html.append("Please set the DeepL API key!");
            html.append("</p></td></tr></table></body></html>");
            showMessage(html.toString());
            return;	
        }

        if(timer.isRunning()) timer.stop();
        timer.start();
        canLook=false;
        String url = apiURL("/v2/languages");

        BufferedReader in = null;
        try{	
            HttpURLConnection con = (HttpURLConnection)((new URL(url)).openConnection());
            con.setRequestMethod("GET");
            con.setRequestProperty("Authorization", "DeepL-Auth-Key "+key);
            con.setDoOutput(true);
            int responseCode = con.getResponseCode();
            if(responseCode != 200){
                if(responseCode == 400){
                    showErrorMessage("Wrong request, please check your parameters.");
                    return;
                }
                else if(responseCode == 403){
                    showErrorMessage("Authorization failed. Please supply a valid auth_key parameter.");
                    return;
                }
                else if(responseCode == 413){
                    showErrorMessage("Request Entity Too Large. The request size exceeds the current limit.");
                    return;
                }
                else if(responseCode == 429){
                    showErrorMessage("Too many requests. Please wait and send your request once again.");
                    return;
                }
                else if(responseCode == 456){
                    showErrorMessage("Quota exceeded. The character limit has been reached.");
                    return;
                }
                else if(responseCode > 499){
                    showErrorMessage("The server error. Please try again later.");
                    return;
                }
            }
            running = true;
              
            /*Get stream according encoding*/                
            String enc = con.getContentEncoding();
            if(enc == null) enc = "UTF-8";
                InputStream is = con.getInputStream();
            in = new BufferedReader(new InputStreamReader(is, enc));
          
            String outputString = in.lines()
                                   .reduce((a, b) -> a+b)
                                   .get();
            // The response is a top-level JSON array, unlike the other endpoints here, so it is
            // parsed as JSONArray.
            JSONArray languages = new JSONArray(outputString);        
            String[] langArray = new String[languages.length()];  
            System.out.println(langArray.length);
            
            /*for DeepL config*/
            StringBuffer sb = new StringBuffer();
            for(int i=0; i<languages.length(); i++){
                JSONObject jo = languages.getJSONObject(i);
                // Each element must have a "name" string, otherwise getString throws and the catch
                // block reports it.
                String lang = jo.getString("name"); 
                
                langArray[i] = lang;

                /*for DeepL config*/
                sb.append("\"");
                sb.append(lang);
                sb.append("\", ");
               
            }
            
            /*for DeepL config*/
            System.out.println(sb);
            
            canLook = true;
            if(timer.isRunning()) timer.stop();
        }
        catch(Exception er){
            er.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append("DeepL MT web service is not available!");
            sb.append("<br><br>");
            sb.append(er.toString());
            showErrorMessage(sb.toString());
            return;
        }	
        finally{
            closeConnection(in);
        }	
    }

    /*Fill the glossaries list if it is still empty*/
    public void setAPIGlossaries(){
    	// Loads the glossary list only while it is empty, so after one non-empty answer later
    	// calls do nothing.
    	if(!glossaries.isEmpty()) return;

        if(key == null){
            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append(HTMLFormat.styles);			
            html.append("<body>");
            html.append("<table WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td><p>");
            html.append("Please set the DeepL API key!");
            html.append("</p></td></tr></table></body></html>");
            showMessage(html.toString());
            return;	
        }

        if(timer.isRunning()) timer.stop();
        timer.start();
        canLook=false;

        String url = apiURL("/v3/glossaries");

        BufferedReader in = null;
        try{	
            HttpURLConnection con = (HttpURLConnection)((new URL(url)).openConnection());
            con.setRequestMethod("GET");
            con.setRequestProperty("Authorization", "DeepL-Auth-Key "+key);
            con.setDoOutput(true);
            int responseCode = con.getResponseCode();
            if(responseCode != 200){
                if(responseCode == 400){
                    showErrorMessage("Wrong request, please check your parameters.");
                    return;
                }
                else if(responseCode == 403){
                    showErrorMessage("Authorization failed. Please supply a valid auth_key parameter.");
                    return;
                }
                else if(responseCode == 413){
                    showErrorMessage("Request Entity Too Large. The request size exceeds the current limit.");
                    return;
                }
                else if(responseCode == 429){
                    showErrorMessage("Too many requests. Please wait and send your request once again.");
                    return;
                }
                else if(responseCode == 456){
                    showErrorMessage("Quota exceeded. The character limit has been reached.");
                    return;
                }
                else if(responseCode > 499){
                    showErrorMessage("The server error. Please try again later.");
                    return;
                }
            }
            running = true;
               
            /*Get stream according encoding*/                
            String enc = con.getContentEncoding();
            if(enc == null) enc = "UTF-8";
                InputStream is = con.getInputStream();
            in = new BufferedReader(new InputStreamReader(is, enc));
            
            String outputString = in.lines()
                                   .reduce((a, b) -> a+b)
                                   .get();
            JSONObject json = new JSONObject(outputString);
            // A response without "glossaries" or with an empty list leaves the map empty, so the
            // next call fetches again.
            if(json.has("glossaries")){           
                JSONArray glossaryList = json.getJSONArray("glossaries");
                for(int i=0; i<glossaryList.length(); i++){
                    JSONObject jo = glossaryList.getJSONObject(i);
                    String name = jo.getString("name"),
                           id = jo.getString("glossary_id");
                    DeepLGlossary glossary = new DeepLGlossary(name, id);           
                    JSONArray dictionaries = jo.getJSONArray("dictionaries");
                    for(int j=0; j<dictionaries.length(); j++){
                        JSONObject dictionary = dictionaries.getJSONObject(j);
                        String sl = dictionary.getString("source_lang"),
                               tl = dictionary.getString("target_lang");
                        // Pairs are upper-cased to match the "EN-DE" form of
                        // sourceLangCode+"-"+targetLangCode used in every check.
                        glossary.addLanguagePair(sl.toUpperCase()+"-"+tl.toUpperCase());  
                    }
                    // A later glossary with the same name replaces the earlier one in the map.
                    glossaries.put(name, glossary);
                }
            }
            canLook = true;
            if(timer.isRunning()) timer.stop();
        }
        catch(Exception er){
            er.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append("DeepL MT web service is not available!");
            sb.append("<br><br>");
            sb.append(er.toString());
            showErrorMessage(sb.toString());
            return;
        }	
        finally{
            closeConnection(in);
        }	
    }

    /*Collect the source and target languages
      that capable to use and create glossaries*/
    public void setGlossaryLanguagePairs(){
        // Loads the glossary-capable pairs once; a non-empty set ends the call immediately.
        if(!supportedGlossaryLangs.isEmpty()) return;

        if(key == null){
            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append(HTMLFormat.styles);			
            html.append("<body>");
            html.append("<table WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=6><tr><td><p>");
            html.append("Please set the DeepL API key!");
            html.append("</p></td></tr></table></body></html>");
            showMessage(html.toString());
            return;	
        }

        if(timer.isRunning()) timer.stop();
        timer.start();
        canLook=false;

        String url = apiURL("/v2/glossary-language-pairs");

            BufferedReader in = null;
            try{	
                HttpURLConnection con = (HttpURLConnection)((new URL(url)).openConnection());
                con.setRequestMethod("GET");
                con.setRequestProperty("Authorization", "DeepL-Auth-Key "+key);
                con.setDoOutput(true);
                int responseCode = con.getResponseCode();
                if(responseCode != 200){
                    if(responseCode == 400){
                        showErrorMessage("Wrong request, please check your parameters.");
                        return;
                    }
                    else if(responseCode == 403){
                        showErrorMessage("Authorization failed. Please supply a valid auth_key parameter.");
                        return;
                    }
                    else if(responseCode == 413){
                        showErrorMessage("Request Entity Too Large. The request size exceeds the current limit.");
                        return;
                    }
                    else if(responseCode == 429){
                        showErrorMessage("Too many requests. Please wait and send your request once again.");
                        return;
                    }
                    else if(responseCode == 456){
                        showErrorMessage("Quota exceeded. The character limit has been reached.");
                        return;
                    }
                    else if(responseCode > 499){
                        showErrorMessage("The server error. Please try again later.");
                        return;
                    }
                }
                running = true;
                
                /*Get stream according encoding*/                
                String enc = con.getContentEncoding();
                if(enc == null) enc = "UTF-8";
                    InputStream is = con.getInputStream();
                in = new BufferedReader(new InputStreamReader(is, enc));
              
                String outputString = in.lines()
                                       .reduce((a, b) -> a+b)
                                       .get();
                JSONObject json = new JSONObject(outputString);                  
                if(json.has("supported_languages")){           
                    JSONArray pairs = json.getJSONArray("supported_languages");          
                    for(int i=0; i<pairs.length(); i++){
                        JSONObject jo = pairs.getJSONObject(i);
                        String source = jo.getString("source_lang"),
                               target = jo.getString("target_lang");
                        // For example source "en" and target "de" are stored as "EN-DE".
                        supportedGlossaryLangs.add(source.toUpperCase()+"-"+target.toUpperCase()); 
                    }
                }                
                canLook = true;
                if(timer.isRunning()) timer.stop();
            }
            catch(Exception er){
               er.printStackTrace();
               StringBuilder sb = new StringBuilder();
               sb.append("DeepL MT web service is not available!");
               sb.append("<br><br>");
               sb.append(er.toString());
               showErrorMessage(sb.toString());
               return;
            }	
            finally{
               closeConnection(in);
            }	
    }

    /*
    Creates TMX with source segments and machine translated target segments
    */
    private void toTMX(){
        // Translates every unit marked for translation into a newly created memory in the
        // background and saves it when done. Without a project, an XLIFF or a TMX it stops before
        // starting the worker.
        Project project = topui.getProjectView().getProject();
        if(project == null) return;
        
        final XLIFF xliff = project.getXLIFF();
        if(xliff == null) return;

        /*Create a new memory for the MT results*/
        MemoryView mv = topui.getMemoryView();
        // The new memory is registered with the memory view before any unit is added to it.
        final Memory tmxTM = mv.createSegmentsMemory(true);
        mv.newMemory(tmxTM);

        TMX tmx = tmxTM.getTMX();
        // Checked here only to avoid starting the run; the worker fetches the TMX again.
        if(tmx == null) return;

        // A plain SwingWorker, so doInBackground runs off the event thread and calls
        // translateSegment directly in auto mode.
        SwingWorker worker = new SwingWorker(){

            JProgressBar bar = topui.getPretranslateProgressBar();

            @Override
            public String doInBackground(){
                int count = 0;
                // The memory's duplicates mode is passed to every update, so repeated source
                // segments are handled by the memory's own rule.
                int dup = tmxTM.getDuplicatesMode();
                List units = xliff.getView().getViewUnits();
                bar.setStringPainted(true);
                bar.setMinimum(0);
                // The bar's range is the full unit list, including units skipped below.
                bar.setMaximum(units.size());

                TMX tmx = tmxTM.getTMX();

                Iterator it = units.iterator();
                while(it.hasNext()){
                    XLIFFUnit tu = (XLIFFUnit) it.next();
                    // Units not marked for translation are skipped and do not advance the bar.
                    if(!tu.translate) continue;
                    String segment = tu.getSourceText();

                    // result is cleared by each call, so a unit without a key, past the trial cap
                    // or whose HTTP request fails adds nothing. Units already cached are not sent
                    // again. A search waits while the unit is read, and the open segment's results
                    // are kept for its transfer links.
                    synchronized(DeepL.this){
                        String openResult = result, openResult2 = result2;
                        translateSegment(segment, true);
                        if(result != null && result.length() > 0){
                            tmx.update(segment, result, null, null, null, dup);                    
                            
                            tmxTM.setNewTU();
                        }
                        result = openResult;
                        result2 = openResult2;
                    }
                    count++;
                    bar.setValue(count);
                }
                // No timer runs for these calls, so searching is enabled here even when the last
                // one failed.
                canLook = true;
                return null;
            }

            @Override
            protected void done(){
                // Runs on the event thread after the loop; the memory is saved only when it is not
                // read-only.
                tmxTM.previousTUS();
                topui.removePretranslateProgressBar(bar);
                tmxTM.checkTrialVersionLimit();
                if(!tmxTM.isReadOnly())
                    tmxTM.saveMemory(false);
            }
        };
        worker.execute();
    }
    
    /**
     * Closing failures are only logged, so they never hide the result or error already shown.
     */
    private void closeConnection(BufferedReader in){
        try{
            if(in != null) in.close();
        }
        catch(Exception ex){
            Logger.getLogger(DeepL.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    @Override
    public void stopSearch(){
        running = false;
        worker.interrupt();
    }

    
    private void createMTTab(){
        // Builds the read-only HTML pane, its mouse handling and scroll pane, and adds the whole
        // panel as a tab named resourceName.
        mtHTMLPane = new JTextPane();
        mtHTMLPane.setEditorKitForContentType("text/html",new CTHTMLEditorKit());
        // The "memory" client property and the hyperlink listener are set before the content type,
        // so the HTML kit and link handling are ready before any message is shown.
        mtHTMLPane.putClientProperty("type", "memory");
        mtHTMLPane.addHyperlinkListener(new MTHyperactive());
        mtHTMLPane.setContentType("text/html");
        
        // The antialiasing hint is applied only if getGraphics returns a Graphics2D at this point.
        Graphics g = mtHTMLPane.getGraphics();
        Graphics2D g2d = null;
        if(g instanceof Graphics2D){
            g2d = (Graphics2D)g;
            RenderingHints rh =
            new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
                               RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.addRenderingHints(rh);
        }

        /*Modify caret and selection colors of matching pane*/ 
        mtHTMLPane.setEditable(false);   
        Color background = null;
        // Custom colours apply only when a background colour or a background image is configured;
        // otherwise the pane keeps its look-and-feel colours.
        if(AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0){
            background = new Color(AppPreferences.background); 
            Color foreground = new Color(AppPreferences.foreground);
            Color selection = new Color(AppPreferences.selection);
            // With a grid or a target background image, the selection colour is given alpha 127 so
            // the background shows through it.
            if(AppPreferences.backGrid || AppPreferences.tBackgroundIm.length()>0)
                selection = topui.toAlphaColor(selection, 127);          
            mtHTMLPane.setCaretColor(foreground);
            mtHTMLPane.setBackground(background);
            mtHTMLPane.setForeground(foreground);
            mtHTMLPane.setSelectionColor(selection);
            mtHTMLPane.setSelectedTextColor(foreground);           
        }

        mtHTMLPane.setFont(new java.awt.Font(AppPreferences.fontname, 
                                             AppPreferences.fontstyle, 
                                             AppPreferences.fontsize));
        
        /*Get current active or focused textcomponent for 
         * application of search and replace dialog*/     
        mtHTMLPane.addFocusListener(new java.awt.event.FocusAdapter(){
            @Override
            public void focusGained(FocusEvent e){
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });

        /*Set unmodifiable pop-up menu for matching pane */
        mtHTMLPane.addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent evt){               
               // The popup is checked on both press and release because platforms raise the popup
               // trigger on different events.
               if(evt.isPopupTrigger())
                   showPopUp(evt.getComponent(), evt.getX(), evt.getY());
            }
            @Override
            public void mouseReleased(MouseEvent evt){   
                // Holding the shortcut key skips both smart selection and the transfer of the
                // selection to the target view.
                boolean ctrl = UITools.isShortcutDown(evt);
                // Smart selection widens a single-click selection to whole words.
                if(!ctrl && evt.getButton()==MouseEvent.BUTTON1){
                    /*If not double click*/
                    int cc = evt.getClickCount();
                    if(cc < 2){
                        String sel = mtHTMLPane.getSelectedText();
                        if(sel != null
                        && AppPreferences.smartSelection
                        && !AppPreferences.noWordSeparatorTargetLanguage){
                            int spos,
                                    epos;
                            try{
                                // Widens the selection to whole words; the end uses the last
                                // selected character, so selecting "ansl" inside "translation"
                                // selects the whole word "translation".
                                spos = Utilities.getWordStart(mtHTMLPane, mtHTMLPane.getSelectionStart());
                                epos = Utilities.getWordEnd(mtHTMLPane, mtHTMLPane.getSelectionEnd()-1);
                                mtHTMLPane.setSelectionStart(spos);
                                mtHTMLPane.setSelectionEnd(epos);
                            }
                            catch(BadLocationException ex){
                                ex.printStackTrace();
                            }
                        }
                    }                  
                    // pass the selected text to the target view
                    String sel = mtHTMLPane.getSelectedText();
                    if(sel != null){                        
                        // The selection is unmasked before it is handed to the target view, the
                        // same way result is.
                        sel = Placeables.unmaskTarget(sel);                           
                        topui.getTargetView().grabSelection(sel);
                    }
                }
                if(evt.isPopupTrigger())
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
            }
        });

        JScrollPane jScrollPane = new JScrollPane();
        if(background != null)
            jScrollPane.setBackground(background);
        jScrollPane.setOpaque(false);
        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        // With the grid enabled, both viewport and pane are made transparent so the grid shows
        // behind the text and highlights.
        if(AppPreferences.backGrid){
            jScrollPane.getViewport().setOpaque(false);
            mtHTMLPane.setOpaque(false); //=false make highlights over grid lines
            mtHTMLPane.setBackground(new java.awt.Color(0,0,0,0));
        }
        jScrollPane.getViewport().add(mtHTMLPane, null);

        // A background image replaces the default viewport with a watermark viewport holding the
        // same pane; a missing file keeps the default one.
        if(AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length()>0){
            java.io.File file = new java.io.File(AppPreferences.pBackgroundIm);
            if(file.exists()){
                javax.swing.JViewport vp = (javax.swing.JViewport)mtHTMLPane.getParent();
                JScrollPane scroll = (JScrollPane)vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try{
                    java.net.URL url = file.toURI().toURL(); 
                    viewport.setView(mtHTMLPane); 
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport); 
                    topui.setBackgroundImage(url, viewport);
                }
                catch( java.net.MalformedURLException ex) { 
                    ex.printStackTrace();
                }
            }
        }
        
        mainPanel.add(jScrollPane, BorderLayout.CENTER);
        tview.addTab(this, resourceName, mainPanel);
    }

    public void showMessage(String mes){
        // Replaces the whole pane content with the given HTML; before createMTTab has run it does
        // nothing.
        if(mtHTMLPane != null){
            mtHTMLPane.setCaretPosition(0);
            HTMLDocument doc = (HTMLDocument)mtHTMLPane.getDocument();
            try{
                // Setting the root element's inner HTML swaps the body in place instead of
                // creating a new document; any failure is silently ignored.
                doc.setInnerHTML(doc.getDefaultRootElement(), mes);
                JViewport vp = (JViewport)mtHTMLPane.getParent();
                JScrollPane scroll = (JScrollPane)vp.getParent();
                //Fix of the scroll bar's wrong location 
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the new content is laid out, so the view starts at the top
                        // instead of where the old content left it.
                        scroll.getVerticalScrollBar().setValue(0);
                    }
                });
            }
            catch(Exception e1){
            }
        }
    }
    
    /**
     * The error text is inserted without escaping, so callers can pass markup such as the <br>
     * used by the exception handlers. It is also kept in info.
     */
    public void showErrorMessage(String error){
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append(HTMLFormat.styles);
        sb.append("<body>");
        sb.append("<table align=center WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=8 CELLPADDING=8><tr>");
        sb.append("<td style=\"color:white; background-color:black\">"); 
        sb.append(error);
        sb.append("</td>");
        sb.append("</tr>");
        sb.append("</table>");
        sb.append("</body></html>");
        info = sb.toString();
        showMessage(info);
    }
    
    /**
     * Returns a new styled document with a "dicPane" style in the preference selection and
     * foreground colours and an "underline" style.
     */
    private DefaultStyledDocument createNewStyledDoc(){
        StyleContext styles = new StyleContext();
        DefaultStyledDocument doc = new DefaultStyledDocument(styles);
        Style style = styles.addStyle("dicPane", null);  
        Style underlineStyle = styles.addStyle("underline", null); 
        StyleConstants.setUnderline(underlineStyle, true);
        Color selection = new Color(AppPreferences.selection);
        StyleConstants.setBackground(style, selection);             
        StyleConstants.setForeground(style, new Color(AppPreferences.foreground));
        return doc;
    }
   
    @Override
    public void closeResource(){
        running = false;
        if(worker != null)
            worker.interrupt();
        // Clears this service's slot in the resource view, then removes the tab by its title.
        topui.getResourceView().setMT6("");
        tview.removeTab(resourceName); 	
    }
        
    /**
     * Hands the first translation to the source view's prompter for autotext; with no prompter
     * nothing happens.
     */
    private void setAutotext(String entry){
        Prompter auto = sourceview.getPrompter(); //autoText
        if(auto != null)
            auto.getMTPhrases(entry);
    }
    
    /**
     * Same as the popup's TRANSLATE item; it is what MTHyperactive runs for any link other than
     * the two transfer links.
     */
    private void translateSelection(){
	JTextComponent textComp = topui.getSourcePane();
	String s = textComp.getSelectedText();
	if(s == null) s = textComp.getText();
        if(s!= null && s.length() > 0){
            s = XMLHelper.parseTags(s);
            search(s, null);
        }
    }
    
    /**
     * Builds a tab header with the title and an "API" button that removes the tab holding this
     * header; if the header is no longer in the pane, the click does nothing.
     */
    private java.awt.Component createTabHeader(final javax.swing.JTabbedPane tabbedPane,
                                               String title){
        javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.setOpaque(false);         

        JLabel label = new JLabel(title+" ");
      
        javax.swing.JButton button = new javax.swing.JButton("API");
        button.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 0) );
        button.setMargin(new java.awt.Insets(0, 0, 0, 0) );
        button.addActionListener(e -> { 
            int i = tabbedPane.indexOfTabComponent(panel);
            if(i != -1){ 
                tabbedPane.remove(i); 
            } 
        }); 
        panel.add(label);
        panel.add(button);
        return panel;
    }
    
    /**
     * Fired once per timer start; re-enables searching even when the request that blocked it ended
     * in an error.
     */
    ActionListener timerAction = new java.awt.event.ActionListener(){
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e){
            canLook = true;
        }
    };

    /**
     * Routes activated links in the pane: "transfer" applies result, "transfer2" applies result2,
     * and any other link translates the source selection or text.
     */
    class MTHyperactive implements HyperlinkListener{
        @Override
        public void hyperlinkUpdate(HyperlinkEvent e){
            if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
                String s = e.getDescription();
                if(s.equals("transfer"))
                    applyResult(result, false);
                else if(s.equals("transfer2"))
                    applyResult(result2, false);
                else
                    translateSelection();
            }
        }
    } 
}

/*
 * Keeps one EmailGroupEngine per account id in a static map and creates each engine lazily the
 * first time that account is asked for. Before the first engine is built, two static lists are
 * filled once: fixed sender-address rules and rule factories (pattern-based and statistics-based).
 * Every engine built afterwards receives those same two list objects. A separate static method
 * classifies a message as sent, part of a conversation, complex or simple. It first compares the
 * sender with the account's own address, then inspects the extended email data. The class holds no
 * instance state; all of its state lives in these static fields.
 */
package com.valvoza.engine.group;

import android.content.Context;

import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hold one engine for each account
 */
public class EmailGroupEngineManager {
    /**
     * Shared log4j logger for engine creation and message classification; classification detail
     * goes to debug level, a failed address comparison to error level.
     */
    private static final Logger LOG = Logger.getLogger(EmailGroupEngineManager.class);
    /**
     * Cache of engines keyed by account id; the long argument of getAccountGroupEngine is
     * autoboxed to Long, and Long compares by value, so repeated calls with the same id hit the
     * same entry. The shown code only adds entries here.
     */
    private static Map<Long, EmailGroupEngine> accountGroupEngineMap = new HashMap<Long, EmailGroupEngine>();

    /**
     * Null means "not built yet"; getAccountGroupEngine fills it on the first engine creation, and
     * from then on every new engine is given this same list object.
     */
    private static List<IGroupingRule> mPresetRules = null;
    /**
     * Same lazy rule as mPresetRules: null until the first engine is created, then built once and
     * passed by reference to each engine.
     */
    private static List<IGroupingRuleFactory> mPresetRuleFactories = null;
    
    /**
     * Returns the cached engine for the account, or builds one on a miss. Example: the first call
     * for account 7 fills both preset lists, creates an engine, stores it and returns it; a second
     * call for 7 returns that same object; a first call for 8 skips list building because both
     * lists are already non-null.
     */
    public static EmailGroupEngine getAccountGroupEngine(long accountId){
    	// A null result means no engine has been stored for this id yet, which triggers creation
    	// below.
    	EmailGroupEngine result = accountGroupEngineMap.get(accountId);
    	if (result == null) {
    		// The preset lists are built only when the first engine is needed, not at class load,
    		// so accounts that never ask for an engine cost nothing here.
    		if (mPresetRules == null) {
				generatePresetRules();
			}
    		
    		// Checked separately from the rules list, so each list is built exactly when it is
    		// still null, independent of the other.
    		if (mPresetRuleFactories == null) {
    			generatePresetRuleFactories();
			}
    		
    		// Logged once per account, because after the put below the cache hit skips this
    		// branch.
    		LOG.info("Generating Group Engine for account: " + accountId);
    		// Both lists must be non-null before this constructor runs, which the two checks above
    		// guarantee; each engine gets the shared list objects rather than copies made here.
    		result = new EmailGroupEngine(accountId, mPresetRules, mPresetRuleFactories);
    		// Storing the engine makes later calls for this account return the identical instance
    		// instead of rebuilding it.
    		accountGroupEngineMap.put(accountId, result);
    	}
    	
    	// Either the cached engine or the one just created; never null on return, since a miss
    	// always constructs and stores a new engine.
    	return result;
    }

	/**
	 * Builds the factory list in a fixed order: three regex-template factories first, then one
	 * statistics-based factory last. ArrayList keeps this insertion order for whoever iterates it.
	 */
	private static void generatePresetRuleFactories() {
		// A fresh list replaces the null field, so this method is meant to run once; calling it
		// again would create a new list that engines already built would not see.
		mPresetRuleFactories = new ArrayList<IGroupingRuleFactory>();
		mPresetRuleFactories.add(new TemplateBasedGroupingRuleFactory(
				"^notification\\+.*@(pages\\.|)facebookmail\\.com$", 
				null, 
				"Facebook Notification", 
				RuleType.VarientGrouping));
		
		mPresetRuleFactories.add(new TemplateBasedGroupingRuleFactory(
				"^update\\+.*@facebookmail\\.com$", 
				null, 
				"Facebook", 
				RuleType.VarientGrouping));
		
		mPresetRuleFactories.add(new TemplateBasedGroupingRuleFactory(
				"^noreply-\\w+@plus\\.google\\.com$", 
				null, 
				"Google+", 
				RuleType.VarientGrouping));
		
		// The statistics-based factory takes no template and no label, unlike the three entries
		// above, and it sits last in the list.
		mPresetRuleFactories.add(new StatisticsBasedGroupingRuleFactory());
	}

	/**
	 * generate the rules which we know before an account was created
	 */
	private static void generatePresetRules() {
		// Each entry pairs one exact sender address and a display label with
		// RuleType.VarientGrouping. The list keeps insertion order, and labels are not unique:
		// several different addresses carry the same label string.
		mPresetRules = new ArrayList<IGroupingRule>();
		// Address is built from (email address, display name); the second string is the label the
		// rule is created with.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("ebay@ebay.com", "eBay"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("eBay@reply1.ebay.com\u00fe", "eBay"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("ebayservice@e-cndirect.com", "eBay Service"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("newsletter@email.tinydeal.com", "TinyDeal"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("sales@tinydeal.com", "TinyDeal Sales"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("invitations@linkedin.com", "Linkedin invitations"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("messages-noreply@linkedin.com", "LinkedIn Messages"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("welcome@linkedin.com", "Linkedin welcome"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("member@linkedin.com", "Linkedin Members"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("linkedin@e.linkedin.com", "Linkedin"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("groups-noreply@linkedin.com", "Linkedin Groups"), RuleType.VarientGrouping));
		// Reuses the label of an earlier entry for a different address, so two separate rules in
		// this list carry the same label text.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("messages-noreply@bounce.linkedin.com", "LinkedIn Messages"), RuleType.VarientGrouping));	
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("jobs-listings@linkedin.com", "LinkedIn Jobs"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("news@linkedin.com", "LinkedIn News"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("asos@fashion.asos.com", "ASOS"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("no-reply@dropboxmail.com", "Dropbox"), RuleType.VarientGrouping));
		// Shares its label with the entry just above; the two addresses differ only in domain.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("no-reply@dropbox.com", "Dropbox"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("mail-noreply@google.com", "Google Mail"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("no-reply@accounts.google.com", "Google"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("noreply@youtube.com", "YouTube"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("confirm@twitter.com", "Twitter"), RuleType.VarientGrouping));
		// Second address carrying the same label as the line above, again as a separate rule
		// object.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("notify@twitter.com", "Twitter"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("no-reply@tumblr.com", "Tumblr"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("service@paypal.com", "PayPal"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("notify@r.groupon.com", "Groupon Notification"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("noreply@r.groupon.com", "Groupon"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("auto-notify@barnesandnoble.com", "Barnes \u0026 Noble"), RuleType.VarientGrouping));
		// Same label as the previous entry; the address here starts with an upper-case letter, and
		// this list stores it exactly as written.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("Authorizations@barnesandnoble.com", "Barnes \u0026 Noble"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("orders@services.target.com", "Target"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("nytdirect@nytimes.com", "New York Times"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("reg@cnf.cnn.com", "CNN"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("memberservices@espncustomercare.com", "ESPN"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("espnnewsletters@espnmail.com", "ESPN Newsletters"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("espnpromotions@espnmail.com", "ESPN Promotions"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("sears@value.sears.com", "Sears"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("rewards@rewards.shopyourwayrewards.com", "Sears Rewards"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("emails@mail.etsy.com", "Etsy"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("HomeDepot@homedepot.com", "Home Depot"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("microsoft@email.microsoft.com", "Microsoft"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("mail@yahoo-email.com", "Yahoo"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("alibaba@service.alibaba.com", "Alibaba"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("newsletters@walmart.com", "Walmart"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("confirm@pinterest.com", "Pinterest Confirmation"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("pinbot@pinterest.com", "Pinterest"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("weekly@pinterest.com", "Pinterest Weekly"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("noreply@foursquare.com", "Foursquare"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("no-reply@vimeo.com", "Vimeo"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("vimeo@email.vimeo.com", "Vimeo"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("sales@dx.com", "DealExtreme"), RuleType.VarientGrouping));
		// Same label as the address on the line above; whether the two rules end up in one group
		// depends on the engine, not on this list.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("no-reply@dealextreme.com", "DealExtreme"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("huffposthill@huffingtonpost.com", "Huffington Post"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("dailybrief@huffingtonpost.com", "Huffington Post Daily Brief"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("foxnewscommunity-do-not-reply@foxnews.com", "FOX News"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("membership@noreply.cbsnews.com", "CBS News"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("newsletters@cbsnews.online.com", "CBS News Newsletter"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("noreply@booking.com", "Booking.com"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("email.campaign@sg.booking.com", "Booking.com Campaigns"), RuleType.VarientGrouping));	
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("no-reply@mail.instagram.com", "Instagram"), RuleType.VarientGrouping));	
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("delivers@amazon.com", "Amazon"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("store-news@amazon.in", "Amazon store news"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("auto-confirm@amazon.in", "Amazon confirmation"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("account-update@amazon.com", "Amazon updates"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("noreply@notifications.skype.com", "Skype"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("BestBuyInfo@emailinfo.bestbuy.com", "Best Buy"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("ecom@online.att-mail.com", "AT\u0026T"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("verizonwireless2@email.vzwshop.com", "Verizon"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("emailcampaign@verizonwireless.com", "Verizon campaign"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("sprint@sprint.delivery.net", "Sprint"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("uscellular@e.uscellular.com", "US Cellular"), RuleType.VarientGrouping));
		// Repeats the label of the previous entry for a second address on the same domain.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("noreply@e.uscellular.com", "US Cellular"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("offers@offers.dominos.ca", "Domino's Pizza offers"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("no-reply@dominos.co.il", "Domino's Pizza"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("newsletters@e.usatoday.com", "USA TODAY"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("no-reply@hm.com", "H\u0026M"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("dividendmiles@email-usairways.com", "US Airways"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("DeltaAirLines@e.delta.com", "DELTA"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("jetblueairways@email.jetblue.com", "JetBlue"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("American.Airlines@aa.com", "American Airlines"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("americanairlines@aadvantage.email.aa.com", "American Airlines advantage"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("weeklydealstogo@email.aa.com", "American Airlines weekly deal"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("crateandbarrel@news.crateandbarrel.com", "Crate and Barrel"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("cabelasnews@cabelas.com", "Cabela's News"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("email@email.cabelas.com", "Cabela's "), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("beachbody@email.beachbody.com", "Beachbody"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("newsletters@email.beachbody.com", "Beachbody news"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("ae@e.ae.com", "American Eagle Outfitters"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("northerntool@northerntoolemail.com", "Northern Tool"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("lowes@e.lowes.com", "Lowe's"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("buyers@news.cafepress.com", "CafePress "), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("EddieBauerEmail@em.eddiebauer.com", "Eddie Bauer"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("nordstrom@em.nordstrom.com", "Nordstrom"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("service@wayfair.com", "Wayfair service"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("editor@members.wayfair.com", "Wayfair"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("bluenile@web.bluenile.com", "Blue Nile"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("neimanmarcus@neimanmarcusemail.com", "Neiman Marcus"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("customerservice@coldwatercreek.com", "Coldwater Creek service"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("shop@coldwatercreek.com", "Coldwater Creek"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("myoox@yoox.com", "YOOX"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("myoox@email.yoox.com", "YOOX Email"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("email@newsletter.rakuten.com", "Rakuten Email"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("rakuten@newsletter.rakuten.com", "Rakuten"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("WilliamsSonoma@mail.williams-sonoma.com", "Williams-Sonoma"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("aeropostale@email.aeropostale.com", "Aeropostale"), RuleType.VarientGrouping));
		// Reuses the label from the line above for an address on a different domain.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("PSfromAero@email.ps4u.com", "Aeropostale"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("gap@email.gap.com", "GAP"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("gapoutlet@email.gap.com", "GAP Outlet"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("oldnavy@email.oldnavy.com", "Old Navy"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("bananarepublic@email.bananarepublic.com", "Banana Republic"), RuleType.VarientGrouping));
		// Shares its label with the entry before it; both addresses are on the same domain.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("brfactorystore@email.bananarepublic.com", "Banana Republic"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("athleta@email.athleta.com", "Athleta"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("piperlime@email.piperlime.com", "Piperlime"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("newsletter@e2.llbean.com", "L.L.Bean"), RuleType.VarientGrouping));
		// Second address with the label used on the line above, on a sibling subdomain.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("llbean@e1.llbean.com", "L.L.Bean"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("nike@official.nike.com", "NIKE"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("nba@fans.nba.com", "NBA.com"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("NFLShop.com@eml.nflshop.com", "NFL.com"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("feedback@mail.mlblists.com", "MLB.com"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("noreply@nhl.com", "NHL.com"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("noreply@bleacherreport.com", "Bleacher Report"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("kohls@email.kohls.com", "Kohl's"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("support@e.gilt.com", "GILT Support"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("reminder@e.gilt.com", "GILT"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("JR.com@jr.chtah.com", "J\u0026R"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("REI_Gearmail@notices.rei.com", "REI"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("HarryandDavid@r.harryanddavid.com", "Harry \u0026 David"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("memberservices@disneystore.com", "Disney Store"), RuleType.VarientGrouping));
		// Same label as the previous entry, for an address on another domain.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("DisneyStore@disneystore.rsys2.com", "Disney Store"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("news@mail.ralphlauren.com", "Ralph Lauren"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("eBags@response.ebags.com", "eBags "), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("anntaylor@mail.anntaylor.com", "Ann Taylor"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("greenmountaincoffee@email.greenmountaincoffee.com", "Green Mountain Coffee\u00a0"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("shop@email.macys.com", "Macy's"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("no-reply@msg.coastal.com", "Coastal.com"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("News@mail.crutchfield.com", "Crutchfield"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("gsnews@gamestop-email.com", "GameStop"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("digest-noreply@quora.com", "Quora"), RuleType.VarientGrouping));
		// Same label as the digest address above; the two addresses differ only in the local part.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("noreply@quora.com", "Quora"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("account@seekingalpha.com", "Seeking Alpha"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("no_reply_aolaccountservice@aol.com", "AOL"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("horchow@horchowemail.com", "Horchow"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("PotteryBarn@mail.potterybarn.com", "Pottery Barn"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("PotteryBarnKids@mail.potterybarnkids.com", "Pottery Barn kids"), RuleType.VarientGrouping));		
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("westelm@mail.westelm.com", "West Elm"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("DellSubscriptions@subscription.dell.com", "Dell"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("noreply@blockbusternow.com", "Blockbuster"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("basspro@basspronews.com", "Bass Pro"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("contactus@jcrew.com", "J.Crew"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("CostcoNews@online.costco.com", "Costco"), RuleType.VarientGrouping));
		// The final block consists mainly of addresses in .co.il domains and, like every entry
		// above, uses VarientGrouping.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("HOTmobile@printernet.co.il", "Hot Mobile"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("letter@orangebill.co.il", "Orange letters"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("Bill@orangebill.co.il", "Orange Bills"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("direct@orange.co.il", "Orange"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("yesmail@yesmail.co.il\u00fe", "Yes"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("NoReply@israel-electric.co.il", "Electrical Company"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("bezeq_mail@bezeq.co.il", "Bezeq Mail"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("donotreply@bezeq.co.il\u00fe", "Bezeq"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("mako-mail@mako.co.il", "Mako"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("newsletter@mako.co.il", "Mako Newsletter"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("techsupport@tapuz.co.il", "Tapuz Support"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("messenger@tapuz.co.il", "Tapuz Messenger"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("newslatter@tapuz.co.il", "Tapuz Newslatter"), RuleType.VarientGrouping));
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("support@baligam.co.il", "Baligam Support"), RuleType.VarientGrouping));
		// Last preset rule; the list is complete once this method returns, and
		// getAccountGroupEngine then passes it to the engine.
		mPresetRules.add(new PresetFromAdressGroupingRule(new Address("daily@baligam.co.il", "Baligam Daily"), RuleType.VarientGrouping));
		
	}

    /**
	 * Identify the digested email content characteristic: sent massage
	 * simple, complex, message in conversation
	 */
	public static MessageCharacteristic getDigestedEmailMessageCharacteristic(Context context, String accountId, EmailContent.Message message, 
			Conversation conversation, IEmailEx emailEx, IConversationEx conversationEx){
    	// Looks up the account's own address string by id. This method takes the account id as a
    	// String, whereas getAccountGroupEngine takes a long.
    	String accountAddressStr = Account.getAddress(context, accountId);
		// Unpacks the packed From field into Address objects; only a result with exactly one
		// element can be compared below.
		Address[] messageAdress = Address.unpack(message.mFrom);
		// The account address string is unpacked the same way, so both sides reduce to Address
		// objects that can be compared.
		Address[] accountAdress = Address.unpack(accountAddressStr);
		// The sent-message test needs both arrays to be non-null with exactly one element each.
		// Otherwise the error is logged and control falls through to the later checks instead of
		// returning. Example: a From field with two addresses cannot come out as SentMessage, but
		// can still come out as conversation, complex or simple.
		if (messageAdress == null || accountAdress == null || 
				!(messageAdress.length == 1) || !(accountAdress.length == 1)) {
			LOG.error("getDigestedEmailMessageCharacteristic() -Cannot compare message fromAddress to account address");
		} 
		else if (messageAdress[0].getAddress().equalsIgnoreCase(accountAdress[0].getAddress())) {
			LOG.debug("getDigestedEmailMessageCharacteristic() -Identify Sent message accurding to from address ");
			// A sent message returns before any extended data is examined, so it is never reported
			// as conversation or complex.
			return MessageCharacteristic.SentMessage;
		} 

		// Both extended objects must be non-null to reach the conversation and complex tests,
		// though the checks below read only emailEx; if either is null, the result is
		// SimpleMessage unless the sent test already returned.
		if ((emailEx != null) && (conversationEx!=null)) {
			// A message count above one wins over the tag checks. Example: a count of 2 returns
			// MessageInConversation even if the email contains images or tables.
			if (emailEx.getMessageCount() > 1) {
				LOG.debug("getDigestedEmailMessageCharacteristic() -Identify message in conversation");
				return MessageCharacteristic.MessageInConversation;
			}
			else if(emailEx.hasImageTag() || emailEx.hasTableTag()){
				LOG.debug("getDigestedEmailMessageCharacteristic() -Identify single AM message with table or image tags");
				return MessageCharacteristic.ComplexMessage;
			}
		}
	
		// Fallback for everything not caught above: a failed or non-matching address comparison, a
		// missing emailEx or conversationEx, or a count of at most one with neither image nor
		// table tags.
		LOG.debug("Identify simple message");
		return MessageCharacteristic.SimpleMessage;
	}
}

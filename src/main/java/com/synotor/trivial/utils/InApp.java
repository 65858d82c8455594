/*
 * Wraps an in-app billing helper in static state and records the outcome in the app database as
 * "sim"/"nao" values. init decodes a key, registers the SKU list and starts helper setup. On
 * success, owned purchases are queried to set the premium flags, and then SKU details are fetched
 * to store a price. beginPurchase needs those details: if they are missing it restarts setup as
 * needed, fetches them and calls itself again, then shows a confirmation popup whose yes button
 * runs endPurchase to launch the purchase flow. The hosting activity must forward its results
 * through activityResult so the helper can finish a purchase.
 */
package com.synotor.trivial.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.synotor.trivial.R;
import com.synotor.trivial.billing.IabHelper;
import com.synotor.trivial.billing.IabResult;
import com.synotor.trivial.billing.Inventory;
import com.synotor.trivial.billing.Purchase;
import com.synotor.trivial.billing.SkuDetails;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.OnInAppListener;

import java.util.ArrayList;
import java.util.List;

public class InApp {

	/**
	 * SKUs used for both the purchase query and the details query; init appends the fun-mode SKU
	 * each time it gets past its guard.
	 */
	public static List<String> IN_APP_SKUS = new ArrayList<String>();
	/**
	 * Together with isIniting this guards init against re-entry; beginPurchase and failed queries
	 * reset both flags to force a fresh setup.
	 */
	public static boolean isInited = false;
	public static boolean isIniting = false;
	public static final String IN_APP_MODO_JOGO = "in_app_modo_jogo";
	/**
	 * Request code given to launchPurchaseFlow; the helper matches it again when activityResult
	 * forwards the activity result.
	 */
	public static final int IN_APP_BILLING_CODE = 159753;


	private static String GP_B64 = "";
	private static IabHelper mHelper;

	/**
	 * Stays null until a details query succeeds; beginPurchase treats null or empty as "details
	 * not loaded yet".
	 */
	public static ArrayList<SkuDetails> IN_APP_PRODUCTS = null;


	public static void init()
	{
		// Either flag being set means setup has already been started, so nothing is repeated.
		if (isInited || isIniting) return;
		
		isInited = true;

		GP_B64 = Utils.decryptValue(App.getMyString(R.string.in_app_key));
		IN_APP_SKUS.add(App.getMyString(R.string.in_app_modo_jogo_fun));

		setUpInApp(App.getContext());
	}

	private static void setHasInApp(String inapp, boolean has)
	{
		// Writes "sim" or "nao" under the given key; hasInAppModoJogo reads it back.
		App.DB().insertValue(has ? "sim" : "nao", inapp);
	}
	
	private static void setUpInApp(Context ctxz)
	{
		isIniting = true;
		
		// Replaces any earlier helper reference; the listeners below all use this shared field.
		mHelper = new IabHelper(ctxz, GP_B64);
		mHelper.enableDebugLogging(false);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{

			@Override
			public void onIabSetupFinished(IabResult result)
			{
				if (!result.isSuccess()) {
					// Oh no, there was a problem.
					Log.e("InApp", "Problem setting up In-app Billing: " + result);
				}
				else
				{
					Log.e("InApp", "Sucesso");
					// Queries owned purchases; the listener sets the purchase flags and then
					// chains the details query.
					boolean success = mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
					{
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inventory)
						{
							// Exceptions are swallowed, for example when a failed query leaves
							// inventory null, and the details query below still runs.
							try
							{
								// Stays false unless an owned SKU matches, so when nothing is
								// owned both flags are written as "nao" and the stored state
								// follows the current inventory.
								boolean ok = false;
								
								for (final String sku : IN_APP_SKUS)
								{
									if (inventory.hasPurchase(sku)) {
										if (sku.equals(App.getMyString(R.string.in_app_modo_jogo_fun)))
										{
											setHasInApp(IN_APP_MODO_JOGO, true);
											App.DB().insertValue("sim", "IsPremium");
											
											ok = true;
										}
									}
								}
								
								if (!ok)
								{
									setHasInApp(IN_APP_MODO_JOGO, false);
									App.DB().insertValue("nao", "IsPremium");
								}
							}
							catch (Exception e){}

							// Clears the helper's in-progress marker so the details query started
							// next is not refused.
							try {mHelper.flagEndAsync();} catch (Exception e) {}

							getInAppDetails();
						}

					});

					// A false return means the query could not be started; setup is only retried
					// when no setup is marked as in progress.
					if (!success && !isIniting)
					{
						isInited = false;
						isIniting = false;
						
						setUpInApp(App.getContext());
					}

				}
			}

		});

	}

	private static void getInAppDetails()
	{
		getInAppDetails(false, null, null);
	}

	/**
	 * With beginPurchase true, a successful load calls beginPurchase(act, sku) again and a failure
	 * shows an error popup on act's context; with false, act is never touched and may be null.
	 */
	private static void getInAppDetails(final boolean beginPurchase, final OnInAppListener act, final String sku)
	{
		
		try {mHelper.flagEndAsync();} catch (Exception e) {}
		
		boolean success = mHelper.queryInventoryAsync(true, IN_APP_SKUS, new IabHelper.QueryInventoryFinishedListener()
		{ 
			public void onQueryInventoryFinished(IabResult result, Inventory inv) 
			{
				try {mHelper.flagEndAsync();} catch (Exception e) {}
				
				if (result.isFailure())
				{
					if (beginPurchase)
					{
						PopUp.show(act.getContext(), PopUp.POPUP_ONE_BUTTON);
						PopUp.setMessage(App.getMyString(R.string.erro_in_app_nao_disponivel));
						PopUp.setButtonTextAndListener(App.getMyString(R.string.ok), new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								PopUp.hide();
							}
						}, PopUp.BUTTON_ONE);
					}
				}
				else
				{
					// The list is rebuilt on every successful query, and SKUs that have no details
					// are skipped.
					IN_APP_PRODUCTS = new ArrayList<SkuDetails>();
					
					for (int i = 0; i < IN_APP_SKUS.size(); i++)
					{
						if (inv.getSkuDetails(IN_APP_SKUS.get(i)) != null)
						{
							IN_APP_PRODUCTS.add(inv.getSkuDetails(IN_APP_SKUS.get(i)));
							// The price is stored under a key built from the SKU constant, e.g.
							// "InApp" + "in_app_modo_jogo" + "Preco" =
							// "InAppin_app_modo_jogoPreco"; beginPurchase reads it for its
							// message.
							App.DB().insertValue(IN_APP_PRODUCTS.get(i).getPrice(), "InApp#&NUM&#Preco".replace("#&NUM&#", IN_APP_MODO_JOGO));
						}
					}
					
					// On this second pass beginPurchase finds the product list filled and goes
					// straight to the confirmation popup.
					if (beginPurchase) beginPurchase(act, sku);
					else
					{
						// Only the plain details load marks initialisation as finished.
						isInited = true;
						isIniting = false;
					}
					
				}
			}
		});

		if (!success && !isIniting)
		{
			isInited = false;
			isIniting = false;
			
			setUpInApp(App.getContext());
		}
	}

	

	public static boolean isPremium() //Recebeu a InApp de Modo Jogo
	{
		String is = App.DB().getValue("IsPremium");
		// A missing value is stored as "nao"; a stored "1" is rewritten as "sim", so later reads
		// only see the two words.
		if (Utils.isEmptyDB(is)) {is = "nao"; App.DB().insertValue(is, "IsPremium");}
		else if (is.equals("1")) {is = "sim"; App.DB().insertValue(is, "IsPremium");} //FIXME Compatibilidade Anterior
		return (is.equals("sim"));
	}


	public static boolean hasInAppModoJogo()
	{
		String has = App.DB().getValue(IN_APP_MODO_JOGO);
		// A missing value is persisted as "nao", so callers get false until a purchase is
		// recorded.
		if (Utils.isEmptyDB(has)) {has = "nao"; App.DB().insertValue(has, IN_APP_MODO_JOGO);}
		return (has.equals("sim"));
	}

	public static void unbindHelper()
	{
		// Nulling the field lets beginPurchase and activityResult detect that the helper is gone.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}



	/**
	 * Inicia o Processo de Compra
	 */
	public static void beginPurchase(final OnInAppListener act, final String SKU_AD)
	{
		// Without a helper or product details, setup is restarted if needed, then details are
		// fetched with beginPurchase set, which re-enters this method once they load.
		if (mHelper == null || IN_APP_PRODUCTS == null || IN_APP_PRODUCTS.size() == 0)
		{
			if (!isInited || mHelper == null) 
			{
				isInited = false;
				isIniting = false;
				
				init();
			}
			getInAppDetails(true, act, SKU_AD);
			return;
		}

		PopUp.show(act.getContext(), PopUp.POPUP_TWO_BUTTONS);
		// Formats the price saved by the details query into the confirmation text.
		String val = App.getMyResources().getString(R.string.in_app_mensagem, App.DB().getValue("InApp#&NUM&#Preco".replace("#&NUM&#", IN_APP_MODO_JOGO)));
		PopUp.setMessage(val);
		PopUp.setButtonTextAndListener(App.getMyString(R.string.sim), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PopUp.hide();
				endPurchase(act, SKU_AD);
			}
		}, PopUp.BUTTON_ONE);
		PopUp.setButtonTextAndListener(App.getMyString(R.string.agora_nao), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PopUp.hide();
			}
		}, PopUp.BUTTON_TWO);
	}

	public static void endPurchase(final OnInAppListener act, final String SKU_AD)
	{
		// Clears any pending async marker so the purchase flow does not find an operation still in
		// progress.
		try {mHelper.flagEndAsync();} catch (Exception e) {}
		
		try {
			mHelper.launchPurchaseFlow(act.getActivity(), SKU_AD, IN_APP_BILLING_CODE,
				new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase info)
					{
						try {mHelper.flagEndAsync();} catch (Exception e) {}
						
						// On failure the flag is cleared and the listener is told false only when
						// the user taps OK on the error popup.
						if(result.isFailure()) {
							Log.d("InApp", "Error purchasing: " + result);
							PopUp.show(act.getContext(), PopUp.POPUP_ONE_BUTTON);
							PopUp.setMessage(App.getMyString(R.string.in_app_compra_cancelada));
							PopUp.setButtonTextAndListener(App.getMyString(R.string.ok), new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									PopUp.hide();
									setHasInApp(IN_APP_MODO_JOGO, false);
									act.onInAppComplete(false);
								}
							}, PopUp.BUTTON_ONE);
						}
						else if (info.getSku().equals(SKU_AD))
						{
							App.DB().insertValue("sim", "IsPremium");
							setHasInApp(IN_APP_MODO_JOGO, true);
							act.onInAppComplete(true);
						}
					}
				}, "");
		}
		catch (Exception e){}
	}

	/**
	 * Returns false when the helper is gone, so the caller must handle the result itself.
	 */
	public static boolean activityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null) return false;
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
}

/*
 * Intercepts calls made through the platform AccountManager binder interface and answers those
 * that concern accounts or account types known to AccountManagerCore from that manager rather than
 * the system service. install() creates the hook and, when the reflected mService field exists,
 * plants its proxy into the host context's AccountManager; registerHooks() then maps each binder
 * method name to a MethodHook subclass. Most hooks read positional arguments, ask the manager
 * whether the account or type is managed, and if so call the manager, store its answer with
 * setResult and return true; otherwise they defer to the base shouldReplace, sometimes after
 * rewriting the package argument to this process's name. Two account listings are filtered through
 * AccessFilter, and the system's authenticator list is filtered after the call returns.
 */
package com.welrovex.chaos.hook.account;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.os.IInterface;

import com.welrovex.chaos.app.proxy.AccountManagerCore;
import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.os.AccessFilter;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.parcel.AccountParcel;
import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import ref.FieldRef;
import ref.android.accounts.AccountServiceRef;
import ref.android.accounts.IAccountManagerStub;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountManagerHook extends BinderHook {

	/**
	 * Holds the hook built by install(); each call to install() replaces it with a new instance.
	 */
	static AccountManagerHook instance;

	/**
	 * Every hook below reaches the manager through this accessor, so all of them share whatever
	 * AccountManagerCore.get() returns.
	 */
	public static AccountManagerCore  getManager(){
		return AccountManagerCore.get();
	}

	/**
	 * Builds the hook and points the host's AccountManager at its proxy. If the reflected field is
	 * null, the instance is still stored but the AccountManager's service reference is left
	 * untouched.
	 */
	public static void install() {
		instance = new AccountManagerHook();
		// Swap the AccountManager's binder for the hooked proxy
		FieldRef<IInterface> mService = AccountServiceRef.mService;
		if(mService!=null){
			mService.set(CRuntime.hostContext.getSystemService(Context.ACCOUNT_SERVICE), instance.getProxy());
		}
	}

	/**
	 * Hands the base class the stub's asInterface reference and the service name, the same name
	 * getServiceName returns.
	 */
	public AccountManagerHook() {
		super(IAccountManagerStub.asInterface, Context.ACCOUNT_SERVICE);
	}

	/**
	 * Keys are binder method names. Some names share one hook class: addAccount and addAcount both
	 * use AddAccount, removeAccountAsUser uses RemoveAccount and confirmCredentialsAsUser uses
	 * ConfirmCredentials, so those variants are read with the same argument positions as their
	 * base method.
	 */
	@Override
	public void registerHooks() {
		putHook("getAccountsForPackage",new GetAccountsForPackage());
		putHook("getAccountsByTypeForPackage",new GetAccountsByTypeForPackage());
		putHook("getAccounts",new GetAccounts());
		putHook("getAccountsAsUser",new GetAccountsAsUser());
		putHook("getAccountsByFeatures",new GetAccountsByFeatures());
		putHook("addAccount",new AddAccount());
		putHook("addAcount",new AddAccount());
		putHook("addAccountAsUser",new AddAccountAsUser());
		putHook("addAccountExplicitly",new AddAccountExplicitly());
		putHook("addAccountExplicitlyWithVisibility",new AddAccountExplicitlyWithVisibility());
		putHook("removeAccount",new RemoveAccount());
		putHook("removeAccountAsUser",new RemoveAccount());
		putHook("removeAccountExplicitly",new RemoveAccountExplicitly());
		putHook("renameAccount",new RenameAccount());
		putHook("getPreviousName",new GetPreviousName());
		putHook("getPassword",new GetPassword());
		putHook("setPassword",new SetPassword());
		putHook("clearPassword",new ClearPassword());
		putHook("getUserData",new GetUserData());
		putHook("setUserData",new SetUserData());
		putHook("invalidateAuthToken",new InvalidateAuthToken());
		putHook("peekAuthToken",new PeekAuthToken());
		putHook("setAuthToken",new SetAuthToken());
		putHook("getAuthToken",new GetAuthToken());
		putHook("getAuthTokenLabel",new GetAuthTokenLabel());
		putHook("hasFeatures",new HasFeatures());
		putHook("editProperties",new EditProperties());
		putHook("updateCredentials",new UpdateCredentials());
		putHook("confirmCredentials",new ConfirmCredentials());
		putHook("confirmCredentialsAsUser",new ConfirmCredentials());
		putHook("accountAuthenticated",new AccountAuthenticatedHook());
		putHook("getAuthenticatorTypes",new GetAuthenticatorTypes());
		putHook("getAccountVisibility",new GetAccountVisibility());
		putHook("setAccountVisibility",new SetAccountVisibility());
		putHook("getAccountsAndVisibilityForPackage",new GetAccountsAndVisibilityForPackage());
		putHook("getPackagesAndVisibilityForAccount",new GetPackagesAndVisibilityForAccount());
		putHook("registerAccountListener",new ArgIndexHook(1));
		putHook("unregisterAccountListener",new ArgIndexHook(1));
	}



	@Override
	public String getServiceName() {
		return Context.ACCOUNT_SERVICE;
	}

	/**
	 * Ignores every argument and always answers from the manager, passing null as the type, the
	 * same value GetAccountsByTypeForPackage routes to the manager. Unlike GetAccounts, this list
	 * is not run through AccessFilter.
	 */
	private static class GetAccountsForPackage extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account[] accounts = getManager().getAccountsByType(null);
			setResult(accounts);
			return true;
		}
	}

	private static class GetAccountsByTypeForPackage extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			String accountType = (String)args[0];
			// A null type or a managed type is answered locally; any other type reaches the
			// system, with the package slot at index 2 replaced by this process's name when
			// FeatureFlags reports that the signature carries one.
			if(accountType==null || getManager().isManagedType(accountType)){
				Account[] accounts = getManager().getAccountsByType(accountType);
				setResult(accounts);
				return true;
			}
			if (FeatureFlags.hasPackageNameArg()) {
				args[2] = getProcessName();
			}
			return super.shouldReplace(who, method, args);
		}
	}

	/**
	 * Builds the answer from the manager's raw records and drops each record whose type
	 * AccessFilter hides, given whether that record came from the host. This hook always answers
	 * locally, even for types the manager does not manage; with no records it returns an empty
	 * array, not null.
	 */
	private static class GetAccountsAsUser extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			String accountType = (String)args[0];
			AccountParcel[] accountParcels = getManager().getAccountRecords(accountType);
			List<Account> accounts = new ArrayList<>();
			for(AccountParcel accountParcel : accountParcels){
				if(!AccessFilter.isHidden(accountParcel.type, accountParcel.fromHost)){
					accounts.add(new Account(accountParcel.name, accountParcel.type));
				}
			}
			setResult(accounts.toArray(new Account[accounts.size()]));
			return true;
		}
	}

	/**
	 * Same filtering as GetAccountsAsUser; the type at index 0 is passed to getAccountRecords as
	 * given, including null.
	 */
	private static class GetAccounts extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			String accountType = (String)args[0];
			AccountParcel[] accountParcels = getManager().getAccountRecords(accountType);
			List<Account> accounts = new ArrayList<>();
			for(AccountParcel accountParcel : accountParcels){
				if(!AccessFilter.isHidden(accountParcel.type, accountParcel.fromHost)){
					accounts.add(new Account(accountParcel.name, accountParcel.type));
				}
			}
			Account[] accountsArray = accounts.toArray(new Account[accounts.size()]);
			setResult(accountsArray);
			return true;
		}

	}


	private static class GetAccountsByFeatures extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			IAccountManagerResponse response = (IAccountManagerResponse)args[0];
			String accountType = (String)args[1];
			String[] features = (String[])args[2];
			// For a managed type the manager receives the response callback and the direct result
			// of the binder call is set to null. Other types go on to the system with the package
			// slot at index 3 rewritten when the flag allows.
			if (getManager().isManagedType(accountType)) {
				getManager().getAccountsByFeatures(response, accountType, features);
				setResult(null);
				return true;
			}
			if (FeatureFlags.hasPackageNameArg()) {
				args[3] = getProcessName();
			}
			return super.shouldReplace(who, method, args);
		}
	}
	/**
	 * Reads six arguments by position; AddAccountAsUser inherits this logic, so both binder
	 * methods are expected to carry these first six arguments in this order. Unmanaged types are
	 * forwarded without any package rewrite.
	 */
	private class AddAccount extends MethodHook{

		@Override
		public boolean shouldReplace(Object who, Method method, Object[] args) {
			IAccountManagerResponse response = (IAccountManagerResponse)args[0];
			String accountType = (String)args[1];
			String authTokenType = (String)args[2];
			String[] features = (String[])args[3];
			boolean expectActivityResult = (boolean)args[4];
			Bundle optionsIn  = (Bundle)args[5];
			if(getManager().isManagedType(accountType)){
				getManager().addAccount(response,accountType,authTokenType,features,expectActivityResult,optionsIn);
				setResult(null);
				return true;
			}
			return super.shouldReplace(who, method, args);
		}

		@Override
		public String getName() {
			return "addAccount";
		}
	}
	/**
	 * Differs from AddAccount only in the name getName reports.
	 */
	private class AddAccountAsUser extends AddAccount{
		private AddAccountAsUser() {
			super();
		}

		@Override
		public String getName() {
			return "addAccountAsUser";
		}
	}

	private static class HasFeatures extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse)args[0];
			Account account = (Account)args[1];
			String[] features = (String[])args[2];
			// Decides by the account itself rather than its type. When the account is not managed,
			// this process's name goes into the last slot, the package, if the signature has it.
			if(getManager().isManagedAccount(account)){
				getManager().hasFeatures(accountManagerResponse,account,features);
				setResult(null);
				return true;
			}
			if (FeatureFlags.hasPackageNameArg()) {
				args[args.length - 1] = getProcessName();
			}
			return super.shouldReplace(who, method, args);
		}
	}
	/**
	 * Decides by account type, since this call carries no Account object.
	 */
	private static class EditProperties extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse)args[0];
			String accountType= (String)args[1];
			boolean expectActivityResult = (boolean)args[2];
			if(getManager().isManagedType(accountType)){
				getManager().editProperties(accountManagerResponse,accountType,expectActivityResult);
				setResult(null);
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	/**
	 * A managed account is handed to the manager along with the response object and the direct
	 * result is null; unmanaged calls pass on unchanged. The order here is expectActivityResult at
	 * index 3 then options at 4, the reverse of ConfirmCredentials.
	 */
	private static class UpdateCredentials extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse)args[0];
			Account account = (Account)args[1];
			String authTokenType = (String)args[2];
			boolean expectActivityResult = (boolean)args[3];
			Bundle optionsIn  = (Bundle)args[4];
			if(getManager().isManagedAccount(account)){
				getManager().updateCredentials(accountManagerResponse,account,authTokenType,expectActivityResult,optionsIn);
				setResult(null);
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	/**
	 * Also serves confirmCredentialsAsUser, read with the same positions: options at index 2,
	 * expectActivityResult at 3.
	 */
	private static class ConfirmCredentials extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse)args[0];
			Account account = (Account)args[1];
			Bundle options = (Bundle)args[2];
			boolean expectActivityResult = (boolean)args[3];
			if(getManager().isManagedAccount(account)){
				getManager().confirmCredentials(accountManagerResponse,account,options,expectActivityResult);
				setResult(null);
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	/**
	 * Decides by the type at index 1 rather than by an account.
	 */
	private static class GetAuthTokenLabel extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse)args[0];
			String accountType = (String)args[1];
			String authTokenType = (String)args[2];
			if(getManager().isManagedType(accountType)){
				getManager().getAuthTokenLabel(accountManagerResponse,accountType,authTokenType);
				setResult(null);
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	private static class GetAuthToken extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse)args[0];
			Account account = (Account)args[1];
			String authTokenType = (String)args[2];
			boolean notifyOnAuthFailure = (boolean)args[3];
			boolean expectActivityResult = (boolean)args[4];
			Bundle loginOptions  = (Bundle)args[5];
			if(getManager().isManagedAccount(account)){
				getManager().getAuthToken(accountManagerResponse,account,authTokenType,notifyOnAuthFailure,expectActivityResult,loginOptions);
				setResult(null);
				return true;
			}
			// Unmanaged accounts still reach the system, but the caller's login Bundle is modified
			// in place to carry this process's name under androidPackageName before forwarding;
			// when the Bundle is null, no name is added.
			if (loginOptions != null) {
				loginOptions.putString("androidPackageName",getProcessName());
			}
			return super.shouldReplace(who, method, args);
		}
	}
	/**
	 * Setters like this one store through the manager and report null as the call's result.
	 */
	private static class SetAuthToken extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			String authTokenType = (String)args[1];
			String authToken = (String)args[2];
			if(getManager().isManagedAccount(account)){
				getManager().setAuthToken(account,authTokenType,authToken);
				setResult(null);
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	/**
	 * Read hooks like this one return the manager's value as the call's result instead of null.
	 */
	private static class PeekAuthToken extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			String authTokenType = (String)args[1];
			if(getManager().isManagedAccount(account)){
				setResult(getManager().peekAuthToken(account,authTokenType));
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	/**
	 * Chooses by the account type at index 0, because this call passes only a type and a token,
	 * not an Account.
	 */
	private static class InvalidateAuthToken extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			String accountType = (String)args[0];
			String authToken = (String)args[1];
			if (getManager().isManagedType(accountType)) {
				getManager().invalidateAuthToken(accountType, authToken);
				setResult(null);
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	private static class SetUserData extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			String key = (String)args[1];
			String value = (String)args[2];
			if(getManager().isManagedAccount(account)){
				getManager().setUserData(account,key,value);
				setResult(null);
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	/**
	 * The key at index 1 is passed to the manager as given.
	 */
	private static class GetUserData extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			String key = (String)args[1];
			if(getManager().isManagedAccount(account)){
				setResult(getManager().getUserData(account,key));
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	private static class ClearPassword extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			if(getManager().isManagedAccount(account)){
				getManager().clearPassword(account);
				setResult(null);
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	/**
	 * TargetApi(19) only informs lint checks; nothing here tests the running platform version.
	 */
	@TargetApi(19)
	private static class SetPassword extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			String password = (String)args[1];
			if(getManager().isManagedAccount(account)){
				getManager().setPassword(account,password);
				setResult(null);
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	@TargetApi(19)
	private static class GetPassword extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			if(getManager().isManagedAccount(account)){
				setResult(getManager().getPassword(account));
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	private static class GetPreviousName extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			if(getManager().isManagedAccount(account)){
				setResult(getManager().getPreviousName(account));
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	/**
	 * The manager receives the response callback for the rename; the direct result is null.
	 */
	private static class RenameAccount extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			IAccountManagerResponse  response = (IAccountManagerResponse)args[0];
			Account account = (Account)args[1];
			String newName = (String)args[2];
			if(getManager().isManagedAccount(account)){
				getManager().renameAccount(response,account,newName);
				setResult(null);
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	/**
	 * The manager's return value becomes the call's result.
	 */
	private static class RemoveAccountExplicitly extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			if(getManager().isManagedAccount(account)){
				setResult(getManager().removeAccountExplicitly(account));
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	private static class RemoveAccount extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse)args[0];
			Account account = (Account)args[1];
			boolean expectActivityResult = false;
			// expectActivityResult stays false unless FeatureFlags reports that the signature has
			// that argument, so shorter signatures are never read at index 2.
			if (FeatureFlags.hasRemoveActivityFlag()) {
				expectActivityResult = (boolean)args[2];
			}
			if(getManager().isManagedAccount(account)){
				getManager().removeAccount(accountManagerResponse,account,expectActivityResult);
				return setResult(null);
			}
			// Exceptions from the base call are printed and turned into false rather than passed
			// on to the caller.
			try{
				return super.shouldReplace(who, method, args);
			}catch (Exception e){
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Reports removeAccount even when the hook is registered under removeAccountAsUser.
		 */
		@Override
		public String getName() {
			return "removeAccount";
		}
	}
	private static class AddAccountExplicitlyWithVisibility extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			String password = (String)args[1];
			Bundle userdata = (Bundle)args[2];
			// The visibility map is a raw Map handed to the manager unchanged.
			Map packageAndVisibility = (Map)args[3];
			if(getManager().isManagedAccount(account)){
				setResult(getManager().addAccountExplicitlyWithVisibility(account,password,userdata,packageAndVisibility));
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	private static class AddAccountExplicitly extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			String password = (String)args[1];
			Bundle userdata = (Bundle)args[2];
			if(getManager().isManagedAccount(account)){
				setResult(getManager().addAccountExplicitly(account,password,userdata));
				return true;
			}
			// Uses hasAddExplicitlyPackageArg, a different flag from the listing hooks, to decide
			// whether index 3 holds a package that is replaced with this process's name.
			if (FeatureFlags.hasAddExplicitlyPackageArg()) {
				args[3] = getProcessName();
			}
			return super.shouldReplace(who, method, args);
		}
	}

	/**
	 * Works after the system call rather than replacing it. For each system authenticator it
	 * passes true to AccessFilter.isHidden when the manager does not provide that type, matching
	 * the fromHost flag used in account listings. Example: the system returns types a and b and
	 * the manager provides b; a is checked with true, b with false, and whichever are not hidden
	 * are kept. The manager's own authenticators are not added, and collecting into a HashSet
	 * drops the system's ordering.
	 */
	private class GetAuthenticatorTypes extends MethodHook{
		@Override
		public Object transformResult(Object who, Method method, Object[] args, Object result) {
			AuthenticatorDescription[] sysAuthenticators = (AuthenticatorDescription[])result;
			AuthenticatorDescription[] myAuthenticators = getManager().getAuthenticatorTypes();
			Set<String> myAuthenticatorTypes = new HashSet<>();
			for(AuthenticatorDescription authenticatorDescription : myAuthenticators){
				myAuthenticatorTypes.add(authenticatorDescription.type);
			}
			Set<AuthenticatorDescription> resultSet = new HashSet<>();
			for(AuthenticatorDescription authenticatorDescription : sysAuthenticators){
				String authenticatorType = authenticatorDescription.type;
				boolean isAuthenticatorAccessible = !myAuthenticatorTypes.contains(authenticatorType);
				if(!AccessFilter.isHidden(authenticatorType,isAuthenticatorAccessible)){
					resultSet.add(authenticatorDescription);
				}
			}
			AuthenticatorDescription[] filtered = resultSet.toArray(new AuthenticatorDescription[0]);
			// The base transformResult sees the filtered array, but its return value is ignored
			// and the filtered array is returned.
			super.transformResult(who, method, args, filtered);
			return filtered;
		}
	}
	/**
	 * For a managed account the manager's answer becomes the result; otherwise the call proceeds
	 * as usual.
	 */
	private static class AccountAuthenticatedHook extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			if (getManager().isManagedAccount(account)) {
				setResult(getManager().accountAuthenticated(account));
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}

	/**
	 * The package name at index 1 reaches the manager as given, not replaced with this process's
	 * name.
	 */
	private static class GetAccountVisibility extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			String packageName = (String)args[1];
			if (getManager().isManagedAccount(account)) {
				setResult(getManager().getAccountVisibility(account,packageName));
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
	/**
	 * The visibility value at index 2 is unboxed from an Integer, and the manager's return value
	 * becomes the result.
	 */
	private static class SetAccountVisibility extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account)args[0];
			String packageName = (String)args[1];
			int newVisibility= (int)args[2];
			if (getManager().isManagedAccount(account)) {
				setResult(getManager().setAccountVisibility(account,packageName,newVisibility));
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}

	/**
	 * Decided by the type at index 1; the package at index 0 is passed to the manager unchanged.
	 */
	private static class GetAccountsAndVisibilityForPackage extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			String packageName = (String)args[0];
			String type = (String)args[1];
			if (getManager().isManagedType(type)) {
				setResult(getManager().getAccountsAndVisibilityForPackage(packageName, type));
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}

	/**
	 * Only the Account at index 0 decides whether the manager answers.
	 */
	private static class GetPackagesAndVisibilityForAccount extends MethodHook{
		@Override
		public boolean shouldReplace(Object who, Method method,Object[] args){
			Account account = (Account) args[0];
			if (getManager().isManagedAccount(account)) {
				setResult(getManager().getPackagesAndVisibilityForAccount(account));
				return true;
			}
			return super.shouldReplace(who, method, args);
		}
	}
}

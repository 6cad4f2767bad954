/*
 * Assembles the application's dependency graph from an AppModule and a NetworkModule, chaining
 * each provider to the ones it needs: the Application feeds preferences and the Bluetooth adapter,
 * and the interceptor feeds the HTTP client, which with Moshi and the Context feeds Retrofit and
 * then both APIs. Most bindings are wrapped in DoubleCheck, so each is built once and reused; the
 * two view model providers are not, so each get() on them makes a fresh view model, while the
 * ViewModelFactory over them is shared. newActivityComponent adds a subcomponent that reuses these
 * providers, adds its own StepIndicator and fills activity and fragment fields through the
 * injector helpers.
 */
package com.talvivan.ovfactoryconfig.di;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import app.ble.BleManager;
import app.devicelist.DeviceListFragment;
import app.ble.core.devicelist.DeviceListFragmentInjector;

import com.talvivan.ovfactoryconfig.FactoryConfigActivity;
import com.talvivan.ovfactoryconfig.FactoryConfigInjector;
import com.talvivan.ovfactoryconfig.fragments.EngineerConfigFragment;
import com.talvivan.ovfactoryconfig.ui.fragments.EngineerConfigFragmentInjector;
import com.talvivan.ovfactoryconfig.fragments.EngineeringConfigFragment;
import com.talvivan.ovfactoryconfig.ui.fragments.EngineeringConfigFragmentInjector;
import com.talvivan.ovfactoryconfig.fragments.FactoryConfigFragment;
import com.talvivan.ovfactoryconfig.ui.fragments.FactoryConfigFragmentInjector;
import com.talvivan.ovfactoryconfig.fragments.FirmwareUpdateFragment;
import com.talvivan.ovfactoryconfig.ui.fragments.FirmwareUpdateFragmentInjector;
import com.talvivan.ovfactoryconfig.fragments.LoginFragment;
import com.talvivan.ovfactoryconfig.ui.fragments.LoginFragmentInjector;
import com.talvivan.ovfactoryconfig.fragments.StepIndicator;
import com.talvivan.ovfactoryconfig.fragments.StepIndicatorFactory;
import com.talvivan.ovfactoryconfig.ui.fragments.StepIndicatorProvider;
import com.talvivan.ovfactoryconfig.http.FirmwareAPI;
import com.talvivan.ovfactoryconfig.http.FirmwareApiFactory;
import com.talvivan.ovfactoryconfig.http.HostSelectionInterceptor;
import com.talvivan.ovfactoryconfig.http.HostSelectionInterceptorFactory;
import com.talvivan.ovfactoryconfig.http.NetworkModule;
import com.talvivan.ovfactoryconfig.http.OkHttpClientFactory;
import com.talvivan.ovfactoryconfig.http.OneVueAPI;
import com.talvivan.ovfactoryconfig.http.OneVueApiFactory;
import com.talvivan.ovfactoryconfig.http.RetrofitFactory;
import com.talvivan.ovfactoryconfig.viewmodel.FactoryConfigViewModel;
import com.talvivan.ovfactoryconfig.viewmodel.FactoryConfigViewModelFactory;
import com.talvivan.ovfactoryconfig.viewmodel.LoginViewModel;
import com.talvivan.ovfactoryconfig.viewmodel.LoginViewModelFactory;
import com.talvivan.ovfactoryconfig.viewmodel.ViewModelFactory;
import com.talvivan.ovfactoryconfig.viewmodel.ViewModelFactoryProvider;

import com.squareup.moshi.Moshi;

import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import androidx.lifecycle.ViewModel;

import java.util.Map;

/**
 * Every provider field is assigned once in initialize and is only read afterwards, including by
 * ActivityComponentImpl; none is reassigned.
 */
public final class DaggerFactoryConfigComponent implements FactoryConfigComponent {
   private Provider<Application> applicationProvider;
   private Provider<SharedPreferences> sharedPreferencesProvider;
   private Provider<Moshi> moshiProvider;
   private Provider<HostSelectionInterceptor> interceptorProvider;
   private Provider<OkHttpClient> okHttpClientProvider;
   private Provider<Context> contextProvider;
   private Provider<Retrofit> retrofitProvider;
   private Provider<FirmwareAPI> firmwareApiProvider;
   private Provider<OneVueAPI> oneVueApiProvider;
   private Provider<BluetoothAdapter> bluetoothAdapterProvider;
   private Provider<BleManager> bleClientProvider;
   private Provider<FactoryConfigViewModel> factoryConfigViewModelProvider;
   private Provider<LoginViewModel> loginViewModelProvider;
   /**
    * Maps each view model class to a provider of that view model, holding the two entries built in
    * initialize.
    */
   private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelMapProvider;
   private Provider<ViewModelFactory> viewModelFactoryProvider;

   public static Builder builder() {
      return new Builder();
   }

   @Override
   public ActivityComponent newActivityComponent(StepIndicatorFactory stepIndicatorFactory) {
      Preconditions.checkNotNull(stepIndicatorFactory);
      return new ActivityComponentImpl(stepIndicatorFactory);
   }

   /**
    * The order matters: each create call captures the provider objects passed to it at that
    * moment, so a provider must be assigned before any line that uses it. Moving
    * okHttpClientProvider above interceptorProvider, for example, would pass null into
    * OkHttpClientFactory.
    */
   private void initialize(final AppModule appModule, final NetworkModule networkModule) {
      // DoubleCheck makes the wrapped factory run at most once and returns that first result on
      // later calls.
      applicationProvider = DoubleCheck.provider(ApplicationFactory.create(appModule));
      sharedPreferencesProvider = DoubleCheck.provider(SharedPreferencesFactory.create(appModule, applicationProvider));
      moshiProvider = DoubleCheck.provider(MoshiFactory.create(appModule));
      interceptorProvider = DoubleCheck.provider(HostSelectionInterceptorFactory.create(networkModule));
      // The HTTP client depends on the host selection interceptor, and the same interceptor
      // instance is also handed to the login view model below.
      okHttpClientProvider = DoubleCheck.provider(OkHttpClientFactory.create(networkModule, interceptorProvider));
      contextProvider = DoubleCheck.provider(ContextFactory.create(appModule));
      // Retrofit is built from Moshi, the shared OkHttpClient and the Context; both HTTP APIs
      // below come from this one Retrofit instance.
      retrofitProvider = DoubleCheck.provider(RetrofitFactory.create(networkModule, moshiProvider, okHttpClientProvider, contextProvider));
      firmwareApiProvider = DoubleCheck.provider(FirmwareApiFactory.create(networkModule, retrofitProvider));
      oneVueApiProvider = DoubleCheck.provider(OneVueApiFactory.create(networkModule, retrofitProvider));
      bluetoothAdapterProvider = DoubleCheck.provider(BluetoothAdapterFactory.create(appModule, applicationProvider));
      // The BLE manager needs the adapter, the Context and Moshi, so all three are assigned above
      // it.
      bleClientProvider = DoubleCheck.provider(BleClientFactory.create(appModule, bluetoothAdapterProvider, contextProvider, moshiProvider));
      // This provider is not wrapped in DoubleCheck, so each get() on it makes a new
      // FactoryConfigViewModel from the shared singletons.
      factoryConfigViewModelProvider = FactoryConfigViewModelFactory.create(applicationProvider, moshiProvider, firmwareApiProvider, oneVueApiProvider, bleClientProvider);
      loginViewModelProvider = LoginViewModelFactory.create(applicationProvider, sharedPreferencesProvider, moshiProvider, interceptorProvider);
      // The raw Provider casts let providers typed to the subclasses sit in a map whose values are
      // Provider<ViewModel>; builder(2) matches the two entries.
      viewModelMapProvider = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(2).put(FactoryConfigViewModel.class, (Provider) factoryConfigViewModelProvider).put(LoginViewModel.class, (Provider) loginViewModelProvider).build();
      // The view model factory is itself a singleton built over that map.
      viewModelFactoryProvider = DoubleCheck.provider(ViewModelFactoryProvider.create(viewModelMapProvider));
   }

   private DaggerFactoryConfigComponent(AppModule appModule, NetworkModule networkModule) {
      this.initialize(appModule, networkModule);
   }

   public static final class Builder {
      private AppModule appModule;
      private NetworkModule networkModule;

      private Builder() {
      }

      /**
       * Fails if appModule was never set; this builder has no setter for networkModule, so it is
       * always the default new NetworkModule().
       */
      public FactoryConfigComponent build() {
         Preconditions.checkBuilderRequirement(this.appModule, AppModule.class);
         if (this.networkModule == null) {
            this.networkModule = new NetworkModule();
         }

         return new DaggerFactoryConfigComponent(this.appModule, this.networkModule);
      }

      public Builder appModule(AppModule appModule) {
         // Rejects null at once, so an explicit null module never reaches build().
         this.appModule = Preconditions.checkNotNull(appModule);
         return this;
      }
   }

   /**
    * A non-static inner class, so it reads the parent's singleton providers through
    * DaggerFactoryConfigComponent.this and owns only the StepIndicator provider.
    */
   private final class ActivityComponentImpl implements ActivityComponent {
      private Provider<StepIndicator> stepIndicatorProvider;

      private DeviceListFragment injectDeviceListFragment(DeviceListFragment fragment) {
         DeviceListFragmentInjector.setBluetoothService(fragment, DaggerFactoryConfigComponent.this.bleClientProvider.get());
         return fragment;
      }

      private EngineerConfigFragment injectEngineerConfigFragment(EngineerConfigFragment fragment) {
         EngineerConfigFragmentInjector.setViewModelFactory(fragment, DaggerFactoryConfigComponent.this.viewModelFactoryProvider.get());
         return fragment;
      }

      /**
       * Each get() here runs at injection time, and the first call to bleClientProvider also
       * creates the adapter, the Context and Moshi if they do not exist yet. Injecting two
       * activities through one subcomponent gives both the same StepIndicator, while two
       * subcomponents give two.
       */
      private FactoryConfigActivity injectFactoryConfigActivity(FactoryConfigActivity activity) {
         FactoryConfigInjector.setPreferences(activity, DaggerFactoryConfigComponent.this.sharedPreferencesProvider.get());
         FactoryConfigInjector.setViewModelFactory(activity, DaggerFactoryConfigComponent.this.viewModelFactoryProvider.get());
         FactoryConfigInjector.setBluetoothAdapter(activity, DaggerFactoryConfigComponent.this.bluetoothAdapterProvider.get());
         FactoryConfigInjector.setProgressView(activity, this.stepIndicatorProvider.get());
         FactoryConfigInjector.setBluetoothService(activity, DaggerFactoryConfigComponent.this.bleClientProvider.get());
         return activity;
      }

      /**
       * The five fragment injectors that take a ViewModelFactory all receive the same shared
       * instance.
       */
      private FactoryConfigFragment injectFactoryConfigFragment(FactoryConfigFragment fragment) {
         FactoryConfigFragmentInjector.setViewModelFactory(fragment, DaggerFactoryConfigComponent.this.viewModelFactoryProvider.get());
         return fragment;
      }

      private FirmwareUpdateFragment injectFirmwareUpdateFragment(FirmwareUpdateFragment fragment) {
         FirmwareUpdateFragmentInjector.setViewModelFactory(fragment, DaggerFactoryConfigComponent.this.viewModelFactoryProvider.get());
         return fragment;
      }

      private EngineeringConfigFragment injectEngineeringConfigFragment(EngineeringConfigFragment fragment) {
         EngineeringConfigFragmentInjector.setViewModelFactory(fragment, DaggerFactoryConfigComponent.this.viewModelFactoryProvider.get());
         return fragment;
      }

      private LoginFragment injectLoginFragment(LoginFragment fragment) {
         LoginFragmentInjector.setViewModelFactory(fragment, DaggerFactoryConfigComponent.this.viewModelFactoryProvider.get());
         return fragment;
      }

      @Override
      public void inject(FactoryConfigActivity activity) {
         this.injectFactoryConfigActivity(activity);
      }

      @Override
      public void inject(FactoryConfigFragment fragment) {
         this.injectFactoryConfigFragment(fragment);
      }

      @Override
      public void inject(DeviceListFragment fragment) {
         this.injectDeviceListFragment(fragment);
      }

      @Override
      public void inject(EngineeringConfigFragment fragment) {
         this.injectEngineeringConfigFragment(fragment);
      }

      @Override
      public void inject(EngineerConfigFragment fragment) {
         this.injectEngineerConfigFragment(fragment);
      }

      @Override
      public void inject(FirmwareUpdateFragment fragment) {
         this.injectFirmwareUpdateFragment(fragment);
      }

      @Override
      public void inject(LoginFragment fragment) {
         this.injectLoginFragment(fragment);
      }

      private void initialize(StepIndicatorFactory stepIndicatorFactory) {
         // The step indicator is built once per subcomponent from the given factory and the
         // app-wide Context.
         stepIndicatorProvider = DoubleCheck.provider(StepIndicatorProvider.create(stepIndicatorFactory, contextProvider));
      }

      /**
       * Reached only through newActivityComponent, which has already rejected a null factory.
       */
      private ActivityComponentImpl(StepIndicatorFactory stepIndicatorFactory) {
         this.initialize(stepIndicatorFactory);
      }
   }
}

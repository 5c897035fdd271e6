package it.selvitro.customer.api

/**
 * The traveler contract, composed of the server slices.
 */
interface TravelerApiContract :
    HomeLoading,
    DealsLoading,
    Searching,
    TransferQuoting,
    CatalogLoading,
    BoatsLoading,
    BoatRoutesLoading,
    ContentLoading,
    LegalLoading,
    CheckoutDrafting,
    NearbyLoading,
    TourTransportLoading,
    RentalsNearLoading

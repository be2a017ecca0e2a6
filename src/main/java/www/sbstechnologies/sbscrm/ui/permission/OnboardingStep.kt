package www.sbstechnologies.sbscrm.ui.permission

/**
 * Steps of the onboarding flow.
 */
enum class OnboardingStep {
    /**
     * Declaration order sets each step's ordinal and its compareTo ranking.
     */
    Welcome,
    RuntimePermissions,
    OverlayPermission,
    RoleRequest,
    BackgroundSettings,
    Done,
}

package www.sbstechnologies.sbscrm.ui.dashboard

-- The app's main.lua: requires the plug-in and prints what each of its functions reads of the device.
local moreInfo = require "plugin.moreInfo"
moreInfo.init()
for _, name in ipairs({"getBatteryLevel", "getBatteryState", "getTotalSpace", "getTotalFreeSpace",
		"getNetworkStatus", "getPlatform", "isHeadsetPluggedIn", "getMaxTextureMemoryUnits",
		"getMaxTextureMemorySize", "isMuted", "isMusicPlaying", "isBluetoothEnabled", "getKeyboardSize",
		"getSettingFontSize", "getColorMode"}) do
	print(name, moreInfo[name]())
end

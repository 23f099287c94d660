-- Lets a client sign in with its full "user@domain" name as SASL authentication id (the app's
-- XmppConnection sends that form) as well as with the bare user name.
local nodeprep = require "util.encodings".stringprep.nodeprep;
local suffix = "@" .. module.host;

module:hook("stream-features", function(event)
	local handler = event.origin.sasl_handler;
	if handler and handler.profile then
		handler.profile.nodeprep = function(name)
			if name:sub(-#suffix) == suffix then name = name:sub(1, -#suffix - 1); end
			return nodeprep(name);
		end
	end
end, -1);

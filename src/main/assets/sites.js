{
 "items": [
  {
   "_href": "http://127.0.0.1:8377/api/v1/sites/forbes",
   "name": "Business Daily",
   "alternateName": "forbes",
   "_actions": {
    "setInterest": "http://127.0.0.1:8377/api/v1/interests/sites/forbes"
   },
   "interested": false
  },
  {
   "_href": "http://127.0.0.1:8377/api/v1/sites/espn",
   "name": "Sports Center",
   "alternateName": "espn",
   "_actions": {
    "setInterest": "http://127.0.0.1:8377/api/v1/interests/sites/espn"
   },
   "interested": false
  },
  {
   "_href": "http://127.0.0.1:8377/api/v1/sites/popsci",
   "name": "Popular Science",
   "alternateName": "popsci",
   "_actions": {
    "setInterest": "http://127.0.0.1:8377/api/v1/interests/sites/popsci"
   },
   "interested": false
  },
  {
   "_href": "http://127.0.0.1:8377/api/v1/sites/citypaper",
   "name": "City Paper",
   "alternateName": "citypaper",
   "_actions": {
    "setInterest": "http://127.0.0.1:8377/api/v1/interests/sites/citypaper"
   },
   "interested": false
  }
 ]
}
